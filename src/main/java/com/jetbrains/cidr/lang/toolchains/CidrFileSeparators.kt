package com.jetbrains.cidr.lang.toolchains

/**
 * The characters that separate the parts of a file path: "/" alone, or "\" and "/" both.
 */
enum class CidrFileSeparators(private vararg val separators: Char) {
  UNIX('/'),
  WINDOWS_UNIX('\\', '/');

  fun chars(): CharArray = separators.copyOf()

  operator fun iterator(): CharIterator = separators.iterator()

  /** The non-empty parts of [path]: "/usr//include/a.h" gives [usr, include, a.h]. */
  fun split(path: String): List<String> = path.split(*separators).filter { it.isNotEmpty() }
}
