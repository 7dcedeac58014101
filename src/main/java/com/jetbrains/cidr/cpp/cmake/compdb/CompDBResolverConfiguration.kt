/*
 * Exposes the switches that control compile-database scanning: the on/off advanced setting and the
 * registry values for scan depth, project-root scanning and scanning after builds.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.VisibleForTesting

internal object CompDBResolverConfiguration {
  /**
   * Each getter reads its setting on every access instead of caching it, so changes apply to the
   * next scan.
   */
  val isEnabled: Boolean
    get() = AdvancedSettings.getBoolean(ENABLED_ADVANCED_SETTINGS_KEY)

  val scanDepth: Int
    get() = Registry.get(DEPTH_REGISTRY_KEY).asInteger()

  val scanInProjectRoot: Boolean
    get() = Registry.get(PROJECT_ROOT_REGISTRY_KEY).asBoolean()

  val scanAfterBuild: Boolean
    get() = Registry.get(SCAN_AFTER_BUILD_REGISTRY_KEY).asBoolean()

  /**
   * The keys are visible for tests so tests can set these values directly.
   */
  @VisibleForTesting
  internal const val ENABLED_ADVANCED_SETTINGS_KEY = "cmake.lookup.compdb.files"

  @VisibleForTesting
  internal const val DEPTH_REGISTRY_KEY = "cmake.lookup.compdb.files.scan.depth"
  @VisibleForTesting
  internal const val PROJECT_ROOT_REGISTRY_KEY = "cmake.lookup.compdb.files.scan.project.root"

  @VisibleForTesting
  internal const val SCAN_AFTER_BUILD_REGISTRY_KEY = "cmake.lookup.compdb.files.scan.after.build"
}
