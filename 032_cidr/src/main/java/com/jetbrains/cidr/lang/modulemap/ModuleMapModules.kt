/*
 * Read-only lookup of module map symbols by name, plus a shared EMPTY instance that finds nothing
 * and holds no modules.
 */
package com.jetbrains.cidr.lang.modulemap

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import org.jetbrains.annotations.Nullable

interface ModuleMapModules {
    @Nullable
    fun getModule(name: String): ModuleMapSymbol?

    fun isEmpty(): Boolean

    val modules: Collection<ModuleMapSymbol>

    /**
     * Builders return this instance when nothing was added, instead of an empty implementation.
     */
    object EMPTY : ModuleMapModules {
        override fun getModule(name: String): ModuleMapSymbol? = null

        override fun isEmpty(): Boolean = true

        override val modules: Collection<ModuleMapSymbol>
            get() = emptySet()
    }
}
