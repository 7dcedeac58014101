package com.jetbrains.cidr.cpp.cmake.presets

/** A cache variable as a presets file gives it: a string (with macros) or a boolean, and its optional type. */
class ParsedCacheVariable(val value: Any, val type: String?) {
  /** The variable with a string value read as a [MacroString] of [preset], which may inherit it. */
  fun boundTo(preset: Preset<*>): ParsedCacheVariable =
    ParsedCacheVariable((value as? String)?.let { MacroString(it, preset) } ?: value, type)
}
