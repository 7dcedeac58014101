package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module

/**
 * Tells whether a module is one the C/C++ workspace owns although it is not the synchronizer's module.
 */
interface CidrOwnModuleDetector {
  fun isOwnModule(module: Module): Boolean

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CidrOwnModuleDetector> = ExtensionPointName.create("cidr.project.ownModuleDetector")

    fun isOwnModule(module: Module): Boolean = EP_NAME.extensionList.any { it.isOwnModule(module) }
  }
}
