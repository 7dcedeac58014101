/*
 * Joins a value to the receiver with a separator: PREPEND puts it first, APPEND last.
 */
package com.jetbrains.cidr.cpp.toolchains

private fun String.addPath(value: String, separator: Char, pathPolicy: PathPolicy) = when (pathPolicy) {
  PathPolicy.PREPEND -> value + separator + this
  PathPolicy.APPEND -> this + separator + value
}
