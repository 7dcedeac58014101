package com.jetbrains.cidr.lang.modulemap.symbols

import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext

/**
 * Tells whether something built for one inclusion context (a module map, whose `requires`
 * declarations depend on the language) stays valid in another one.
 */
interface ModuleMapSignature {
  /** False for a null context. */
  fun isCompatibleOrNull(context: OCImmutableInclusionContext?): Boolean
}

/** Something built for one signature, kept in a [ModuleMapSignaturePack]. */
interface ModuleMapSignatureOwner {
  val signature: ModuleMapSignature
}
