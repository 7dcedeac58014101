/*
 * Splits tokenized console output into path candidates, each carrying an optional line/column
 * suffix. Every token is scanned left to right for GCC-style ":line:col" or MSVC-style
 * "(line,col)" suffixes. The text before each suffix becomes one candidate. Any text after the
 * last suffix becomes a candidate without a position. Candidates are numbered consecutively across
 * all tokens, and their start and finish are offsets in the original output.
 */
package com.jetbrains.cidr.execution.console

import org.intellij.lang.annotations.Language

data class PathCandidate(
  val path: String,
  val position: Int,
  val start: Int,
  val finish: Int,
  val type: FilePosition?) {

  /**
   * Rebuilds the covered text, such as "main.cpp" plus ":228:13".
   */
  fun fullText(): String {
    return path + (type?.text ?: "")
  }

  data class FilePosition private constructor(
    /**
     * 0-based line (compatible with [com.intellij.openapi.editor.LogicalPosition])
     */
    val line: Int,
    /**
     * Column as parsed from the text
     */
    val column: Int?,
    val text: String,
  ) {
    companion object {

      fun create(parsedLine: Int, parsedColumn: Int?, text: String): FilePosition {
        return FilePosition(parsedLine - 1, parsedColumn, text)
      }
    }
  }

  companion object {

    fun retrieveFrom(tokens: List<ConsolePathTokenizer.Token>): List<PathCandidate> {
      // Counts the candidates emitted so far, so each position is a running index across all
      // tokens.
      var startPosition = 0
      return tokens.flatMap { token ->
        val candidates = retrieveFrom(startPosition, token)
        startPosition += candidates.size
        candidates
      }
    }

    private fun retrieveFrom(startPosition: Int, token: ConsolePathTokenizer.Token): List<PathCandidate> {
      val text = token.s

      // A blank token still yields one candidate, so whitespace keeps its index and offsets.
      if (text.isBlank()) {
        return listOf(PathCandidate(token.s, startPosition, token.start, token.end, null))
      }

      var positionInLine = 0
      val candidates = mutableListOf<PathCandidate>()

      while (positionInLine < text.length) {
        // The MSVC pattern is tried only when no GCC-style suffix exists anywhere after
        // positionInLine, so a later ":n" wins over an earlier "(n)".
        val lineColumnMatch = SIMPLE_LINE_COLUMN_PATTERN.find(text, positionInLine)
          ?: MSVC_LINE_COLUMN_PATTERN.find(text, positionInLine) ?: break

        val previousPositionInLine = positionInLine
        positionInLine = lineColumnMatch.range.last + 1

        val linePattern = lineColumnMatch.groups[LINE_PATTERN_GROUP_NAME]
        if (linePattern != null) {
          val line = linePattern.value
          val column = lineColumnMatch.groups[COLUMN_PATTERN_GROUP_NAME]?.value
          val parsedLine = line.toIntOrNull()
          if (parsedLine != null) {
            val parsedColumn = column?.toIntOrNull()
            // For "main.cpp:228:13" at token.start 10, the path is "main.cpp", start is 10 and
            // finish is 25.
            val pathText = text.substring(previousPositionInLine, lineColumnMatch.range.first)
            val candidatePosition = FilePosition.create(parsedLine, parsedColumn, lineColumnMatch.value)
            val path = PathCandidate(
              pathText, startPosition + candidates.size,
              token.start + previousPositionInLine,
              token.start + lineColumnMatch.range.last + 1,
              candidatePosition
            )
            candidates.add(path)
          }
        }
      }

      // Text after the last suffix, or the whole token if nothing matched, ends at token.end.
      if (positionInLine < text.length) {
        val pathText = text.substring(positionInLine)
        val path = PathCandidate(
          pathText, startPosition + candidates.size,
          token.start + positionInLine,
          token.end,
          null
        )
        candidates.add(path)
      }

      return candidates
    }

    private const val LINE_PATTERN_GROUP_NAME = "linePattern"

    @Language("RegExp")
    private const val LINE_PATTERN = "(?<$LINE_PATTERN_GROUP_NAME>\\d{1,5})"

    private const val COLUMN_PATTERN_GROUP_NAME = "columnPattern"

    @Language("RegExp")
    private const val COLUMN_PATTERN = "(?<$COLUMN_PATTERN_GROUP_NAME>\\d{1,5})"

    // Visual Studio/MSVC style (like main.cpp(228,9))
    private val MSVC_LINE_COLUMN_PATTERN = Regex("""\($LINE_PATTERN(?:,$COLUMN_PATTERN)?\)""")

    // GCC (like main.cpp:228:13) / gradle format (like foo.java:15)
    private val SIMPLE_LINE_COLUMN_PATTERN = Regex(""":$LINE_PATTERN(?::(?:$COLUMN_PATTERN)?)?""")
  }
}
