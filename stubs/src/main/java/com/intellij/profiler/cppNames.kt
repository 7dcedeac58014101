// Stand-in for the host profiler's C++ name helpers.
package com.intellij.profiler

/**
 * Cuts the argument list from a C++ function name: "ns::f(int, char) const" gives "ns::f". With [dropQualifiers]
 * false, what follows the list (such as "const") stays. Parentheses inside template arguments are skipped.
 */
fun fastRemoveCppFunctionArgs(name: String, dropQualifiers: Boolean): String {
  var angle = 0
  for ((i, c) in name.withIndex()) {
    when (c) {
      '<' -> angle++
      '>' -> if (angle > 0) angle--
      '(' -> if (angle == 0 && i > 0) {
        if (dropQualifiers) return name.substring(0, i)
        val close = name.lastIndexOf(')')
        return if (close > i) name.substring(0, i) + name.substring(close + 1) else name.substring(0, i)
      }
    }
  }
  return name
}
