package com.intellij.database.dialects.base

/**
 * The path segment of a dotted column name that starts at [start]: for "a.b.c" and start 2 it is "b".
 */
fun getNextNode(name: String, start: Int): String {
  val end = name.indexOf('.', start)
  return if (end < 0) name.substring(start) else name.substring(start, end)
}
