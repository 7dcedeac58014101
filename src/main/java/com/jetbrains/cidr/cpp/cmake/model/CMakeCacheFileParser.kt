package com.jetbrains.cidr.cpp.cmake.model

/**
 * Reading of CMake cache values.
 */
object CMakeCacheFileParser {
  /**
   * Splits a CMake list value ("Debug;Release") into its elements. A semicolon escaped as "\;"
   * stays in the element; empty elements are dropped.
   */
  @JvmStatic
  fun parseListValue(value: String): List<String> {
    val result = ArrayList<String>()
    val current = StringBuilder()
    var i = 0
    while (i < value.length) {
      val c = value[i]
      if (c == '\\' && i + 1 < value.length && value[i + 1] == ';') {
        current.append(';')
        i += 2
        continue
      }
      if (c == ';') {
        if (current.isNotEmpty()) result.add(current.toString())
        current.setLength(0)
      }
      else {
        current.append(c)
      }
      i++
    }
    if (current.isNotEmpty()) result.add(current.toString())
    return result
  }
}
