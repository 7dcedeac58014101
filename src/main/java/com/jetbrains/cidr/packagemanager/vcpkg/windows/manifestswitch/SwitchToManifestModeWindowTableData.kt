package com.jetbrains.cidr.packagemanager.vcpkg.windows.manifestswitch

import com.intellij.openapi.observable.properties.AtomicProperty
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort

/**
 * One installed package offered for vcpkg.json, and whether it is chosen.
 */
class SwitchToManifestModeWindowTableData(
  val isSelected: AtomicProperty<Boolean>,
  val name: String,
  val version: VCPKGVersionWithPort?,
)
