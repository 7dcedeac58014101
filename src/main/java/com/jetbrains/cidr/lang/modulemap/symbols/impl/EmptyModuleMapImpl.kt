/*
 * Stands for a root with no module map: it declares no module, and its signature accepts every
 * context.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignature
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext

/** The module map of a root without one; it suits every context. */
object EmptyModuleMapImpl : ModuleMap {
  override val signature: ModuleMapSignature = object : ModuleMapSignature {
    // Unlike signatures that answer false for a null context, this one matches a null context too.
    override fun isCompatibleOrNull(context: OCImmutableInclusionContext?): Boolean = true
  }

  override fun findModule(name: String): ModuleMapSymbol? = null

  override fun getModules(): List<ModuleMapSymbol> = emptyList()
}
