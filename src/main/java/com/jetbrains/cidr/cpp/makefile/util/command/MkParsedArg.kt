package com.jetbrains.cidr.cpp.makefile.util.command

/**
 * A single command line argument with quoting and escaping already removed.
 */
data class MkParsedArg(val value: String) {
  override fun toString(): String = value
}
