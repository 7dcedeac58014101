package com.jetbrains.cidr.toolchains

/** The character between the entries of a PATH-like variable on a target system. */
enum class PathSeparator(private val char: Char) {
  UNIX(':'), WINDOWS(';');

  fun getChar(): Char = char

  /** The separator itself, as the presets' `${pathListSep}` macro gives it. */
  override fun toString(): String = char.toString()
}
