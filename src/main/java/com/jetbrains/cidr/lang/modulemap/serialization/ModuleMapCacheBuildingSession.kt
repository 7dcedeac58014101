package com.jetbrains.cidr.lang.modulemap.serialization

/**
 * Whether this run builds the bundled module-map cache: the cache-building task turns it on before
 * it starts, and while it is on every reachable module is built and the per-configuration step is
 * skipped.
 */
object ModuleMapCacheBuildingSession {
  @Volatile
  private var moduleMapBuildingSession = false

  @JvmStatic
  fun isModuleMapBuildingSession(): Boolean = moduleMapBuildingSession

  @JvmStatic
  fun setModuleMapBuildingSession(value: Boolean) {
    moduleMapBuildingSession = value
  }
}
