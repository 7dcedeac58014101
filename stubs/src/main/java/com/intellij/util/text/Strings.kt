// Stand-in for the host platform's string extension functions of com.intellij.util.text.
@file:JvmName("StringsKt")

package com.intellij.util.text

/** Null for null or empty text (or blank text, with nullizeSpaces). */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || (if (nullizeSpaces) isBlank() else isEmpty())) null else this
