/*
 * Caches module maps and finds the one for a resolve configuration by signature compatibility,
 * using the lock-guarded list in its parent class.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import org.jetbrains.annotations.TestOnly

class ModuleMapPackImpl(
    moduleMaps: Collection<ModuleMap> = emptyList()
) : ModuleMapSignaturePack<ModuleMap>(moduleMaps), ModuleMapPack {

    override val hasModuleMaps: Boolean get() = true
    @get:TestOnly
    override val moduleMapsUnsafe: MutableList<ModuleMap> get() = itemsUnsafe
    override fun getModuleMap(configuration: OCResolveConfiguration?): ModuleMap? = getItem(configuration)

    /**
     * cacheOrGet returns the shared empty map but never stores it, so a later call can still cache
     * a real map for the same context.
     */
    override fun shouldCacheItem(item: ModuleMap): Boolean = item !== EmptyModuleMapImpl

    companion object {
        fun createUninitialized(): ModuleMapPackImpl = ModuleMapPackImpl()
    }
}
