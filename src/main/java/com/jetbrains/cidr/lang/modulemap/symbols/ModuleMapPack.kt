package com.jetbrains.cidr.lang.modulemap.symbols

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/** The module maps found at one header search root, one per signature they were built for. */
interface ModuleMapPack {
  val hasModuleMaps: Boolean

  val moduleMapsUnsafe: List<ModuleMap>

  /** The module map compatible with the configuration, or null. */
  fun getModuleMap(configuration: OCResolveConfiguration?): ModuleMap?

  /** The stored map compatible with the configuration, else [moduleMap], which is stored. */
  fun cacheOrGet(configuration: OCResolveConfiguration?, moduleMap: ModuleMap): ModuleMap
}
