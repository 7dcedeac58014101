@file:JvmName("ModuleMapPacks")

package com.jetbrains.cidr.lang.modulemap.serialization

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol

/** The modules the map declares, as the serialization code of this package reads them. */
internal val ModuleMap.modules: List<ModuleMapSymbol> get() = getModules()

/** How many module maps the pack holds. */
internal val ModuleMapPack.size: Int get() = moduleMapsUnsafe.size

internal fun ModuleMapPack.isEmpty(): Boolean = moduleMapsUnsafe.isEmpty()
