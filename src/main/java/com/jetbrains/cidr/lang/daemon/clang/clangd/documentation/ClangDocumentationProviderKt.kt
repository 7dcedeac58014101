/*
 * Renders clangd hover info and data-flow values into the HTML snippet shown in quick
 * documentation. formatHoverInfo is the entry point: it writes one value line, which comes from
 * DFA if available and otherwise from the hover value, then offset, size with padding, and
 * copy/move capabilities. Each later section calls addBreakIfRequired so that a line break
 * separates it only from content already written. Labels come from OCBundle, and bold labels are
 * built with HtmlChunk.
 */
@file:JvmName("ClangDocumentationProviderKt")

package com.jetbrains.cidr.lang.daemon.clang.clangd.documentation

import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFAAggregationValue
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFAAnythingValue
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFARangeValue
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFASetOfValues
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFASingleValue

/**
 * Puts the number in front of the localized byte label, so 8 yields "8 " followed by that label.
 */
private fun addBytes(numOfBytes: Long): String {
  val bytes = OCBundle.message("qdoc.byte.0", numOfBytes)
  return "$numOfBytes $bytes"
}

/**
 * Chooses the label by the kind of DFA value: a single or unconstrained value, a range, or a set
 * of possible values.
 */
private fun StringBuilder.addAggregationValue(aggregationValue: OCDFAAggregationValue) {
  val valueType = when (aggregationValue) {
    OCDFAAnythingValue, is OCDFASingleValue -> OCBundle.message("qdoc.value")
    is OCDFARangeValue -> OCBundle.message("qdoc.value.range")
    is OCDFASetOfValues -> OCBundle.message("qdoc.possible.values")
  }
  this
    .append(HtmlChunk.text(valueType).bold())
    .append(" = ")
    .append(aggregationValue.representation)
}

// Matches a string literal decayed to its first element, e.g. &"abc"[0]
private val stringRegex = "&((u8|u|U|L)?R?\".*?\")\\[0]".toRegex()

/**
 * Normalizes numbers and string literals: "007" becomes "7", "3.50" becomes "3.5", and &"abc"[0]
 * becomes "abc" in quotes; anything else passes through unchanged.
 */
private fun tryParseValueFromHover(value: String): String =
  value.toIntOrNull()?.toString() ?: value.toDoubleOrNull()?.toString() ?: value.replace(stringRegex) { it.groupValues[1] }

/**
 * Prevents a leading break when this section is the first one written.
 */
private fun StringBuilder.addBreakIfRequired() {
  if (isNotEmpty()) {
    append(HtmlChunk.br())
  }
}

private fun StringBuilder.addValueFromHover(value: String) {
  val valueType = OCBundle.message("qdoc.value")
  val result = value.let(::tryParseValueFromHover)
  this
    .append(HtmlChunk.text(valueType).bold())
    .append(" = ")
    .append(result)
}

private fun StringBuilder.addOffset(info: ClionHoverInfo?) {
  val offset = info?.offset ?: return
  // A zero offset is treated like an absent one and adds nothing.
  if (offset == 0L) return

  addBreakIfRequired()
  val bytes = offset.let(::addBytes)
  val offsetLabel = OCBundle.message("qdoc.offset")
  this
    .append(HtmlChunk.text(offsetLabel).bold())
    .append(" = ")
    .append(bytes)
}

private fun StringBuilder.addSizeAndPadding(info: ClionHoverInfo?) {
  val size = info?.size ?: return

  addBreakIfRequired()
  val sizeString = size.let(::addBytes)
  val sizeLabel = OCBundle.message("qdoc.size")
  append(HtmlChunk.text(sizeLabel).bold()).append(" = ").append(sizeString)

  // A missing padding counts as zero, so size 12 with padding 4 renders as the size label = 12
  // bytes (+ 4 padding label), and with no padding the parenthesis is left out.
  val padding = info.padding ?: 0L
  if (padding != 0L) {
    val paddingLabel = OCBundle.message("qdoc.padding")
    append(" (+ ").append(padding).append(" $paddingLabel)")
  }
}

/**
 * Writes, for example, "Copy: construction, assignment"; the comma appears only when both flags
 * are set, and nothing is written when neither is.
 */
private fun StringBuilder.addConstructionAssignment(construction: Boolean, assignment: Boolean, copyOrMove: String) {
  if (!construction && !assignment) return

  addBreakIfRequired()
  val constructionLabel = OCBundle.message("qdoc.construction")
  val assignmentLabel = OCBundle.message("qdoc.assignment")

  append(HtmlChunk.text(copyOrMove).bold())
  append(": ")
  if (construction) append(HtmlChunk.text(constructionLabel))
  if (assignment) {
    if (construction) append(", ")
    append(HtmlChunk.text(assignmentLabel))
  }
}

private fun StringBuilder.addMoveCopyability(info: ClionHoverInfo?) {
  info ?: return

  // Null flags from the server count as false, so an unknown capability is never shown.
  val isCopyConstructible = info.copyConstructible == true
  val isCopyAssignable = info.copyAssignable == true
  val copyLabel = OCBundle.message("qdoc.copy")
  addConstructionAssignment(isCopyConstructible, isCopyAssignable, copyLabel)

  val isMoveConstructible = info.moveConstructible == true
  val isMoveAssignable = info.moveAssignable == true
  val moveLabel = OCBundle.message("qdoc.move")
  addConstructionAssignment(isMoveConstructible, isMoveAssignable, moveLabel)
}

/**
 * The DFA value takes precedence over the hover value, so at most one value line is written, and
 * it always comes first with no break before it.
 */
fun formatHoverInfo(info: ClionHoverInfo?, possibleValuesDFA: OCDFAAggregationValue?): String? {
  if (info == null && possibleValuesDFA == null) return null

  val s = StringBuilder()

  if (possibleValuesDFA != null) {
    s.addAggregationValue(possibleValuesDFA)
  }
  else {
    info?.value?.let { s.addValueFromHover(it) }
  }
  s.addOffset(info)
  s.addSizeAndPadding(info)
  s.addMoveCopyability(info)
  return s.toString()
}
