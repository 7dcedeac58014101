/*
 * Holds one module map's modules and signature, and answers lookups by qualified name. The map
 * constructor drops the keys and passes the values through getAllModulesRecursively.
 * createUninitialized leaves both lateinit fields unset, so reading either one before it is
 * assigned throws.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignature
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.symbols.DeepEqual
import java.util.Collections

class ModuleMapImpl private constructor() : ModuleMap, DeepEqual.Equality<ModuleMapImpl> {
    private lateinit var myModules: List<ModuleMapSymbol>

    override lateinit var signature: ModuleMapSignature

    /**
     * Scans the list in order and returns the first module whose qualified name matches exactly,
     * or null if none does.
     */
    override fun findModule(name: String): ModuleMapSymbol? = myModules.find { it.qualifiedName == name }
    override fun getModules(): List<ModuleMapSymbol> = Collections.unmodifiableList(myModules)

    /**
     * Compares only the module lists, so maps with different signatures still count as equal.
     */
    override fun deepEqualStep(c: DeepEqual.Comparator, first: ModuleMapImpl, second: ModuleMapImpl): Boolean =
        c.equalLists(first.myModules, second.myModules)

    constructor(modules: List<ModuleMapSymbol>, signature: ModuleMapSignature) : this() {
        this.signature = signature
        myModules = modules
    }

    constructor(modules: Map<String, ModuleMapSymbol>, signature: ModuleMapSignature) : this(
        getAllModulesRecursively(modules.values),
        signature
    )

    companion object {
        fun createUninitialized(): ModuleMapImpl = ModuleMapImpl()
    }
}
