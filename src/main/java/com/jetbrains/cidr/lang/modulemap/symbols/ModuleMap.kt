package com.jetbrains.cidr.lang.modulemap.symbols

/** The modules one module map file declares, as built for one signature. */
interface ModuleMap : ModuleMapSignatureOwner {
  /** Looks a module up by its qualified name, e.g. "Foo.Bar". */
  fun findModule(name: String): ModuleMapSymbol?

  fun getModules(): List<ModuleMapSymbol>
}
