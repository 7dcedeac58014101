/*
 * Collects module symbols keyed by qualified name, allowing several symbols per name. build
 * returns the shared EMPTY when nothing was added; otherwise it compacts the map and wraps it, and
 * getModule then gives the first symbol stored for a name.
 */
package com.jetbrains.cidr.lang.modulemap

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapModuleSymbol
import com.jetbrains.cidr.lang.util.OCMostlySingularMultiUniqueMap

class ModuleMapModulesBuilder {
  private val modules = OCMostlySingularMultiUniqueMap<String, ModuleMapModuleSymbol>()

  fun add(newModules: Collection<ModuleMapModuleSymbol>) {
    if (newModules.isEmpty()) {
      return
    }

    for (newModule in newModules) {
      modules.add(newModule.qualifiedName, newModule)
    }
  }

  fun add(newModules: ModuleMapModules) {
    if (newModules.isEmpty()) {
      return
    }

    // Only non-empty instances made by build() are accepted here; any other implementation fails
    // the cast.
    modules.addAll((newModules as ModuleMapModulesImpl).modules)
  }

  fun build(): ModuleMapModules {
    if (modules.isEmpty) {
      return ModuleMapModules.EMPTY
    }

    modules.compact()

    return ModuleMapModulesImpl(modules)
  }


  private class ModuleMapModulesImpl
  constructor(internal val modules: OCMostlySingularMultiUniqueMap<String, ModuleMapModuleSymbol>) : ModuleMapModules {
    override fun getModule(name: String): ModuleMapModuleSymbol? {
      // Gives null when no symbol has this name, and the first stored one when several share it.
      return modules.get(name).firstOrNull()
    }

    override fun isEmpty(): Boolean {
      return modules.isEmpty()
    }

    override fun getModules(): Collection<ModuleMapModuleSymbol> = modules.allValues
  }
}
