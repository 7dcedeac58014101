package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignature
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext

/**
 * Holds the place of a module map left out of a pack (one built for a platform the project does
 * not use): it declares no modules and suits no context.
 */
object InvisibleModuleMap : ModuleMap {
  override val signature: ModuleMapSignature = object : ModuleMapSignature {
    override fun isCompatibleOrNull(context: OCImmutableInclusionContext?): Boolean = false
  }

  override fun findModule(name: String): ModuleMapSymbol? = null

  override fun getModules(): List<ModuleMapSymbol> = emptyList()
}
