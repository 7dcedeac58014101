package com.jetbrains.cidr.lang.workspace.compiler

/**
 * The stable identifier of a compiler kind, kept in stored settings instead of the kind itself.
 */
data class OCCompilerId(val id: String) {
  override fun toString(): String = id

  companion object {
    @JvmField val GCC: OCCompilerId = OCCompilerId("GCC")
    @JvmField val CLANG: OCCompilerId = OCCompilerId("Clang")
    @JvmField val APPLE_CLANG: OCCompilerId = OCCompilerId("AppleClang")
    @JvmField val MSVC: OCCompilerId = OCCompilerId("MSVC")
    @JvmField val CLANG_CL: OCCompilerId = OCCompilerId("ClangCl")
  }
}
