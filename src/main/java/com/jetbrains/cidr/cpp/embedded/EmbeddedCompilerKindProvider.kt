/*
 * Lists this module's compiler kinds and maps a CMake compiler id to one. "IAR" in any case gives
 * IarCompilerKind.INSTANCE, and any other id falls through to the interface default.
 */
package com.jetbrains.cidr.cpp.embedded

import com.jetbrains.cidr.cpp.embedded.iar.IarCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider

class EmbeddedCompilerKindProvider : OCCompilerKindProvider {

  override fun getCompilerKinds(): List<OCCompilerKind> = KINDS

  override fun compilerByCmakeId(cmakeId: String?): OCCompilerKind? {
    // The literal is the receiver, so a null cmakeId compares false instead of throwing.
    if ("IAR".equals(cmakeId, ignoreCase = true)) {
      return IarCompilerKind.INSTANCE
    }

    return super.compilerByCmakeId(cmakeId)
  }

  companion object {
    private val KINDS: List<OCCompilerKind> = listOf(IarCompilerKind())
  }
}
