/*
 * Holds a command name and its argument text as mutable strings, both empty by default.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

data class ClangIndexerCommand(var command: String = "", var arguments: String = "")
