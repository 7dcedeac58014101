/*
 * Turns a CMake cache variable, a raw value plus an optional type, into display form and into a
 * `-D` command-line argument. `value` expands macro strings and normalizes booleans, and
 * `toCMakeArgument` builds on that text.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.openapi.util.text.StringUtil

class CacheVariable(private val rawValue: Any, val type: String?) {
  constructor(parsedCacheVariable: ParsedCacheVariable) : this(parsedCacheVariable.value, parsedCacheVariable.type)

  /**
   * Macro strings are expanded with the IDEA macro policy, and booleans become `TRUE` or `FALSE`;
   * any other value is returned unchanged.
   */
  val value
    get() = when (rawValue) {
      is MacroString -> rawValue.expand(ExpandToIdeaMacroPolicy())
      is Boolean -> rawValue.toString().uppercase()
      else -> rawValue
    }

  /**
   * For example, key `X`, type `BOOL` and value true give `-DX:BOOL=TRUE`, and with a null type
   * the `:BOOL` part is left out.
   */
  fun toCMakeArgument(key: String): String {
    val builder = StringBuilder("-D$key")
    if (type != null) builder.append(":$type")
    builder.append("=${wrapValueStringIfNeeded()}")
    return builder.toString()
  }

  private fun wrapValueStringIfNeeded(): String {
    val valueString = value.toString()
    // Values containing a space are wrapped in double quotes so they stay one argument.
    return if (valueString.contains(' ')) StringUtil.wrapWithDoubleQuote(valueString) else valueString
  }
}
