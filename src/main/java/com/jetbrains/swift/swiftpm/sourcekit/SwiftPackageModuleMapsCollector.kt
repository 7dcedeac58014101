package com.jetbrains.swift.swiftpm.sourcekit

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.io.File

/**
 *  Implement this interface if your application works directly with SPM.
 */
interface SwiftPackageModuleMapsCollector {
  /**
   * Collects installed module maps from package.
   */
  fun collectModuleMapsTo(result: MutableSet<File>, configuration: OCResolveConfiguration)

  companion object {
    private val EP = ExtensionPointName<SwiftPackageModuleMapsCollector>("swift.packageManager.modulemapsCollector")

    fun collectModuleMapsTo(result: MutableSet<File>, configuration: OCResolveConfiguration) {
      // Every registered extension adds into the same set, so a module map found by more than one
      // collector is kept once; with no extensions the set is left unchanged.
      EP.extensions().forEach { it.collectModuleMapsTo(result, configuration) }
    }
  }
}
