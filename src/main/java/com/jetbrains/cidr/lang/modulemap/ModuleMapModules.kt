/*
 * Read-only lookup of module-map module symbols by name; EMPTY answers every lookup with null and
 * an empty collection.
 */
package com.jetbrains.cidr.lang.modulemap

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapModuleSymbol

interface ModuleMapModules {
  object EMPTY : ModuleMapModules {
    override fun getModule(name: String): ModuleMapModuleSymbol? = null

    override fun isEmpty() = true

    override fun getModules(): Collection<ModuleMapModuleSymbol> = emptySet<ModuleMapModuleSymbol>()
  }

  fun getModule(name: String): ModuleMapModuleSymbol?

  fun isEmpty(): Boolean

  fun getModules(): Collection<ModuleMapModuleSymbol>
}
