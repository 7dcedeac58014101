/*
 * Wraps a ContextSignature so a module map can tell whether an inclusion context is compatible,
 * delegating the check to that signature.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignature
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.ContextSignature

/**
 * The no-argument constructor leaves the signature unset until something assigns it; calling
 * isCompatibleOrNull first throws.
 */
class ModuleMapSignatureImpl private constructor() : ModuleMapSignature {
    private lateinit var signature: ContextSignature

    constructor(signature: ContextSignature) : this() { this.signature = signature }

    /**
     * A null context yields false before the signature is read, so a null check is answered even
     * on an instance from createUninitialized.
     */
    override fun isCompatibleOrNull(context: OCImmutableInclusionContext?): Boolean =
        context != null && signature.isCompatible(context)

    companion object {
        fun createUninitialized(): ModuleMapSignatureImpl = ModuleMapSignatureImpl()
    }
}
