package com.jetbrains.cidr.cpp.cmake.presets

/** A macro of a presets file: `${value}` when [namespace] is empty, else `$namespace{value}`. */
class Macro(val namespace: String, val value: String) {
  override fun toString(): String = "$$namespace{$value}"
}

/** A presets-file string whose macros are expanded in the context of [preset]. */
class MacroString(val text: String, private val preset: Preset<*>) {
  fun expand(policy: ExpansionPolicy): String =
    MACRO.replace(text) { expandMacroBound(Macro(it.groupValues[1], it.groupValues[2]), preset, policy) }

  override fun toString(): String = text

  private companion object {
    val MACRO = Regex("""\$(\w*)\{([^}]*)}""")
  }
}
