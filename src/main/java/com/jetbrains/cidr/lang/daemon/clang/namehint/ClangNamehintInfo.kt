package com.jetbrains.cidr.lang.daemon.clang.namehint

/**
 * The parameter name hints clangd reports for one call: the called function, its parameters and the
 * hints to show at the arguments.
 */
data class ClangNamehintInfo(val funcName: String, val parameters: List<Parameter>, val hints: List<Hint>) {
  data class Parameter(val name: String)

  /**
   * A hint shown before the argument starting at the given zero-based line and column.
   */
  data class Hint(val lineNumber: Int, val columnNumber: Int, val name: String)
}
