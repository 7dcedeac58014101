package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.diagnostic.Logger

/**
 * The logger category is the panel class name, not this file.
 */
private val LOG = Logger.getInstance(ClangdASTPanel::class.java.name)
private const val MAX_AST_LENGTH = 1000000
