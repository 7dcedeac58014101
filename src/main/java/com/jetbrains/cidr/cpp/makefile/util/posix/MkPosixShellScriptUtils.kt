package com.jetbrains.cidr.cpp.makefile.util.posix

/**
 * Whether a POSIX shell script runs anything: some line is neither blank nor a `#` comment.
 */
val String.containsCode: Boolean
  get() = lineSequence().map(String::trim).any { it.isNotEmpty() && !it.startsWith("#") }
