/*
 * Holds the module maps found under one header search root; getModuleMap returns the first map
 * whose signature suits the given configuration, using the base pack's locked lookup.
 */
package com.jetbrains.cidr.lang.modulemap.symbols

import com.jetbrains.cidr.lang.modulemap.symbols.impl.EmptyModuleMapImpl
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

class ModuleMapPackImpl(@Transient override val headerRoot: HeadersSearchRoot,
                        moduleMaps: Collection<ModuleMap> = emptyList())
  : ModuleMapSignaturePack<ModuleMap>(moduleMaps), ModuleMapPack {

  override fun getHasModuleMaps(): Boolean = true
  override fun getModuleMapsUnsafe(): List<ModuleMap> = itemsUnsafe

  override fun getModuleMap(configuration: OCResolveConfiguration?): ModuleMap? = getItem(configuration)

  override fun shouldCacheItem(item: ModuleMap): Boolean {
    // Identity check: cacheOrGet returns the shared EmptyModuleMapImpl object but never stores it,
    // so it never answers a later lookup.
    return item !== EmptyModuleMapImpl
  }

  companion object {
    fun createUninitialized(headerRoot: HeadersSearchRoot): ModuleMapPackImpl = ModuleMapPackImpl(headerRoot)
  }
}
