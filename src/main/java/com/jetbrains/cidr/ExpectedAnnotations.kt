package com.jetbrains.cidr

import com.intellij.psi.PsiComment
import com.jetbrains.cidr.lang.psi.OCFile

/**
 * What an expectation comment in a highlighting test file asks for: every annotation reported on
 * its line is checked against it, and whatever is still unmatched at the end is reported.
 */
interface ExpectedAnnotations {
  /** Returns an error message when [actual] is not expected here, null when it is. */
  fun checkAnnotation(actual: String): String?

  /** Returns an error message when an expected annotation was never reported, null otherwise. */
  fun checkRemaining(): String?
}

/** One expected annotation text. */
internal interface ExpectedSingleAnnotation {
  val text: String
  fun matches(actual: String): Boolean
}

private const val OPTIONAL_PREFIX = "optional:"
private const val REGEX_PREFIX = "regexp:"

/**
 * Parses the text of one expectation: `regexp:PATTERN` for a pattern the whole annotation must
 * match, otherwise the exact annotation text. Blank text expects nothing.
 */
internal fun createSingleAnnotation(text: String, file: OCFile): ExpectedSingleAnnotation? {
  val trimmed = text.trim()
  if (trimmed.isEmpty()) return null
  if (trimmed.startsWith(REGEX_PREFIX)) return RegexAnnotation(trimmed.substring(REGEX_PREFIX.length).trim())
  return SimpleAnnotation(trimmed)
}

/**
 * An expectation that must be reported exactly once on its line.
 */
private class Required(private val annotation: ExpectedSingleAnnotation) : ExpectedAnnotations {
  private var found = false

  override fun checkAnnotation(actual: String): String? {
    if (!annotation.matches(actual)) return "Expected \"${annotation.text}\" but found \"$actual\""
    if (found) return "Reported twice \"$actual\""
    found = true
    return null
  }

  override fun checkRemaining(): String? = if (found) null else "\"${annotation.text}\""
}

/**
 * Reads an expectation comment (`// text`, `/* text */`); `optional:` marks one that may be
 * missing. Comments outside an Objective-C/C/C++ file, and blank ones, expect nothing.
 */
fun createByComment(comment: PsiComment): ExpectedAnnotations? {
  val file = comment.containingFile as? OCFile ?: return null
  var text = comment.text ?: return null
  text = when {
    text.startsWith("//") -> text.substring(2)
    text.startsWith("/*") -> text.removePrefix("/*").removeSuffix("*/")
    else -> text
  }.trim()
  if (text.startsWith(OPTIONAL_PREFIX)) return Optional(text.substring(OPTIONAL_PREFIX.length), file)
  val single = createSingleAnnotation(text, file) ?: return null
  return Required(single)
}
