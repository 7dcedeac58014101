package com.jetbrains.cidr.lang.modulemap.resolve

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignature
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignatureOwner
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

/** A module declaring a header, with the signature of the module map it was built in. */
data class ModuleAndSignature(override val signature: ModuleMapSignature, val module: ModuleMapSymbol) : ModuleMapSignatureOwner

/** The modules that declare one header, one per signature. */
interface FilePack {
  /** The item whose signature holds for the configuration, or null. */
  fun getItem(configuration: OCResolveConfiguration?): ModuleAndSignature?

  fun add(item: ModuleAndSignature)
}
