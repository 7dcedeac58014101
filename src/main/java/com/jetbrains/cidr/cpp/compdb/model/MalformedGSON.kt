/*
 * Failure for a JSON parse error whose details turn the parser's message into a localized prefix,
 * the error text and a line and column position.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.google.gson.JsonParseException
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.cpp.compdb.CompDBBundle

class MalformedGSON(cause: JsonParseException) : Failure(CompDBBundle.message("model.malformed.json.message"), cause) {
  override val details: String? get() {
    val prefix = CompDBBundle.message("model.malformed.gson.prefix")
    val gsonDetails = super.details ?: return prefix

    // Wraps the text in a time-bombed sequence with a 250 ms budget so a slow regex match gets cut
    // off; if nothing matches, only the prefix is shown.
    val match = PATTERN.find(StringUtil.newBombedCharSequence(gsonDetails, 250)) ?: return prefix

    // A digit run too long for Int falls back to 0, while a missing group makes the whole details
    // null.
    val line = try {
      match.groups["line"]?.value?.toInt()?.coerceAtLeast(0) ?: return null
    }
    catch (ignore: NumberFormatException) {
      0
    }

    val column = try {
      match.groups["column"]?.value?.toInt()?.coerceAtLeast(0) ?: return null
    }
    catch (ignore: NumberFormatException) {
      0
    }

    val gsonText = match.groups["text"]?.value?.let {
      if (it.contains("setLenient(")) ""
      else it
    } ?: ""

    return "$prefix${gsonText.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""} at line $line column $column"
  }

  companion object {
    private val PATTERN = "^(?<text>.+?)\\s+at\\s+line\\s+(?<line>\\d+)\\s+column\\s+(?<column>\\d+)\\s+path(?<path>.+)$".toRegex()
  }
}
