// Stand-in for the host platform's Kotlin string helpers (com.intellij.util.text).
package com.intellij.util.text

/** null for a null or empty string (or a blank one with nullizeSpaces), else the string itself. */
fun String?.nullize(nullizeSpaces: Boolean = false): String? {
  if (this == null) return null
  return if (if (nullizeSpaces) isBlank() else isEmpty()) null else this
}
