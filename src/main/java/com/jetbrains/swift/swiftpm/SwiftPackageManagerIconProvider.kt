/*
 * Supplies the SwiftPM reload icon to the external-system UI; it is loaded once at construction
 * and the same icon is returned each time.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.externalSystem.ui.ExternalSystemIconProvider
import icons.SwiftPackageManagerIcons
import javax.swing.Icon

class SwiftPackageManagerIconProvider : ExternalSystemIconProvider {

  private val reloadIcon: Icon = SwiftPackageManagerIcons.LoadSwiftPackageManagerChanges

  override fun getReloadIcon() = reloadIcon
}
