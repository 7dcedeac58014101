package com.jetbrains.cidr.gson

/**
 * The position Gson names in the text of a malformed-JSON error ("... at line 3 column 7 path
 * $.x"). Line and column are 1-based as Gson gives them; 0 when the text names no position.
 */
class GsonMalformedJsonError(val text: String) {
  val line: Int
  val column: Int

  init {
    val match = POSITION.find(text)
    line = match?.groupValues?.get(1)?.toInt() ?: 0
    column = match?.groupValues?.get(2)?.toInt() ?: 0
  }

  private companion object {
    val POSITION = Regex("line (\\d+) column (\\d+)")
  }
}
