/*
 * Replaces each whitespace character with a dash, so "My Debug" becomes "My-Debug" and two spaces
 * become two dashes.
 */
package com.jetbrains.cidr.cpp.cmake

internal object WhitespaceToDashMapper : (String) -> String by {
  it.replace("\\s".toRegex(), "-")
}
