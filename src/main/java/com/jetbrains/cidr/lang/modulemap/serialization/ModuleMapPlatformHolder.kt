/*
 * Resolves the platform of each resolve configuration and returns the distinct results, memoizing
 * each configuration's platform in a plain, unsynchronized map kept for the holder's lifetime.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.application.runReadAction
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPlatformType
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPlatformTypeProvider
import com.jetbrains.cidr.lang.modulemap.resolve.UnknownPlatform
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

class ModuleMapPlatformHolder {

  /**
   * Values are never null, because configurations without a platform store UnknownPlatform.
   */
  private val cache: MutableMap<OCResolveConfiguration, ModuleMapPlatformType> = mutableMapOf()

  fun getPlatforms(configurations: List<OCResolveConfiguration>): Set<ModuleMapPlatformType> {
    // Provider lookups run inside a read action, and configurations without a known platform are
    // dropped, so the set may be empty.
    return runReadAction {
      configurations
        .asSequence()
        .mapNotNull { configuration -> getPlatform(configuration) }
        .toSet()
    }
  }

  private fun getPlatform(configuration: OCResolveConfiguration): ModuleMapPlatformType? {
    // UnknownPlatform is cached as a marker so that configurations without a platform are not resolved again
    val platform = cache.computeIfAbsent(configuration) { configuration ->
      ModuleMapPlatformTypeProvider.getPlatform(configuration) ?: UnknownPlatform
    }

    return if (platform == UnknownPlatform) null else platform
  }
}
