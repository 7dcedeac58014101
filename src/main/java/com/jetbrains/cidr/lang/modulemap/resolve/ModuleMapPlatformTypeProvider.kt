package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/**
 * Finds a module map platform type through providers registered at an extension point. The
 * companion asks each provider in turn and returns the first non-null answer, or null when no
 * provider recognizes the input.
 */
interface ModuleMapPlatformTypeProvider {

  fun getPlatform(configuration: OCResolveConfiguration): ModuleMapPlatformType?

  fun getPlatformByName(name: String): ModuleMapPlatformType?

  companion object {
    private val EP_NAME: ExtensionPointName<ModuleMapPlatformTypeProvider> =
      ExtensionPointName("cidr.lang.moduleMapPlatformTypeProvider")

    fun getPlatform(configuration: OCResolveConfiguration): ModuleMapPlatformType? {
      // Later providers are never asked once an earlier one answers, so the order of the
      // extensions decides which platform is chosen.
      for (provider in EP_NAME.extensions) {
        val platform = provider.getPlatform(configuration)
        if (platform != null) {
          return platform
        }
      }
      return null
    }

    fun getPlatformByName(name: String): ModuleMapPlatformType? {
      for (provider in EP_NAME.extensions) {
        val platform = provider.getPlatformByName(name)
        if (platform != null) {
          return platform
        }
      }
      return null
    }
  }
}
