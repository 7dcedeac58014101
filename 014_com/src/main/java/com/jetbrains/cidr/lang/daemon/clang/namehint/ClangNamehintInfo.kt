package com.jetbrains.cidr.lang.daemon.clang.namehint

/**
 * A parameter name hint clangd reports for the argument starting at the given position.
 */
data class ClangNamehintInfo(val lineNumber: Int, val columnNumber: Int, val name: String)
