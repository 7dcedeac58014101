package com.jetbrains.cidr.lang.modulemap.serialization

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol

/**
 * What a serialized pack keeps of one module: its header paths, relative to the root's base
 * directory, and references to the modules it depends on.
 */
class ModuleInfo(val module: ModuleMapSymbol, val headers: List<String>, val dependencies: List<ModuleReference>)
