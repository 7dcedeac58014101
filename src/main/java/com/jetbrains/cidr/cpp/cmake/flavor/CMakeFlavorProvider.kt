package com.jetbrains.cidr.cpp.cmake.flavor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Offers a CMake flavor for the projects it applies to; the first applicable provider in extension order gives a
 * project its flavor.
 */
interface CMakeFlavorProvider {
  suspend fun isApplicable(project: Project): Boolean

  val flavor: CMakeFlavor

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CMakeFlavorProvider> = ExtensionPointName.create("com.intellij.cmake.flavorProvider")

    /** The flavors of all registered providers, in extension order. */
    @JvmStatic
    fun getFlavors(): List<CMakeFlavor> = EP_NAME.extensionList.map { it.flavor }
  }
}
