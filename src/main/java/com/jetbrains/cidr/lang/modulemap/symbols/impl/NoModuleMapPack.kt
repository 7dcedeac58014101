/*
 * Empty ModuleMapPack singleton: it reports no module maps, answers every lookup with nothing, and
 * refuses to cache a map.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

internal object NoModuleMapPack : ModuleMapPack {
    override val hasModuleMaps: Boolean
        get() = false

    val size: Int
        get() = 0

    override val moduleMapsUnsafe: List<ModuleMap>
        get() = emptyList()

    fun isEmpty(): Boolean {
        return true
    }

    /**
     * Returns null for any configuration, including null.
     */
    override fun getModuleMap(configuration: OCResolveConfiguration?): ModuleMap? {
        return null
    }

    /**
     * This pack cannot store maps, so every call throws UnsupportedOperationException whatever the
     * arguments.
     */
    override fun cacheOrGet(configuration: OCResolveConfiguration?, moduleMap: ModuleMap): ModuleMap {
        throw UnsupportedOperationException()
    }
}
