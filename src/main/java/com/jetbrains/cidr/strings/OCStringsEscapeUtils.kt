@file:JvmName("OCStringsEscapeUtils")

package com.jetbrains.cidr.strings

import org.jetbrains.annotations.NonNls

/**
 * Accepts letters up to Z, not only A-F, so some non-hex letters are consumed as part of an
 * escape.
 */
private const val hex = "[0-9A-Za-z]"
private val escapePattern =
  """\\(a|b|e|f|n|r|t|v|\\|'|"|[0-8]{3}|x$hex*|u$hex{4}|U$hex{8})""".toRegex()

/** 
 * Splits the string at escape sequences and returns the longest non-blank part, or the string itself if there is none
 */
@NonNls
fun String.createSearchString(): String {
  // For "Hello\nWorld!" the parts are "Hello" and "World!", and the longer "World!" is returned.
  val exactString = escapePattern.split(this)
    .filter { it.isNotBlank() }
    .maxByOrNull { it.length }

  return exactString ?: this
}

/** 
 * Replaces escape sequences with spaces; returns null if nothing but blanks remains
 */
@NonNls
fun String.createWordsSearchString(): String? =
  escapePattern.replace(this, " ").takeIf { it.isNotBlank() }
