/*
 * Collects module map symbols keyed by their qualified names and turns them into a
 * ModuleMapModules. Symbols can be added one by one or merged in from another built result.
 * build() compacts the collected map and wraps it, or returns EMPTY when nothing was added.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.util.containers.MostlySingularMultiMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.util.OCMostlySingularMultiUniqueMap

class ModuleMapModulesBuilder {
    private val modules = OCMostlySingularMultiUniqueMap<String, ModuleMapSymbol>()

    fun add(newModules: Collection<ModuleMapSymbol>) {
        if (newModules.isEmpty()) return
        for (newModule in newModules) {
            modules.add(newModule.qualifiedName, newModule)
        }
    }

    fun add(newModules: ModuleMapModules) {
        if (newModules.isEmpty()) return
        // Any non-empty argument must come from build(), because only that private implementation
        // exposes its map; EMPTY never reaches the cast, because the empty check above returns
        // first.
        modules.addAll((newModules as ModuleMapModulesImpl).multiMap as MostlySingularMultiMap<String, ModuleMapSymbol>)
    }

    fun build(): ModuleMapModules {
        return when {
            modules.isEmpty -> ModuleMapModules.EMPTY
            else -> ModuleMapModulesImpl(modules.apply { compact() })
        }
    }

    private class ModuleMapModulesImpl(
        val multiMap: OCMostlySingularMultiUniqueMap<String, ModuleMapSymbol>
    ) : ModuleMapModules {
        override fun getModule(name: String): ModuleMapSymbol? {
            // When one name holds several symbols, the first value stored under it is returned; an
            // unknown name yields null.
            return multiMap[name].firstOrNull()
        }

        override fun isEmpty(): Boolean {
            return multiMap.isEmpty
        }

        override val modules: Collection<ModuleMapSymbol>
            get() = multiMap.allValues
    }
}
