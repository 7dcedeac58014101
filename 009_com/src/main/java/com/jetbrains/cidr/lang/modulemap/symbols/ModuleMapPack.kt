package com.jetbrains.cidr.lang.modulemap.symbols

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

/** The module maps found at one header search root, one per signature they were built for. */
interface ModuleMapPack {
  val headerRoot: HeadersSearchRoot

  fun getHasModuleMaps(): Boolean

  fun getModuleMapsUnsafe(): List<ModuleMap>

  /** The module map compatible with the configuration, or null. */
  fun getModuleMap(configuration: OCResolveConfiguration?): ModuleMap?
}
