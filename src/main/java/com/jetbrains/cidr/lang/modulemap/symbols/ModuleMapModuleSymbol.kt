package com.jetbrains.cidr.lang.modulemap.symbols

/**
 * A module declared in a module map: the modules collection and the module walk name it so, the
 * symbol model calls it [ModuleMapSymbol].
 */
typealias ModuleMapModuleSymbol = ModuleMapSymbol
