package com.jetbrains.cidr.cpp.makefile.io

import java.io.BufferedReader

object MkReaders {
  /**
   * Reads lines with [readLine] until it returns `null`.
   */
  fun lineSequence(reader: BufferedReader, readLine: (BufferedReader) -> String?): Sequence<String> =
    generateSequence { readLine(reader) }

  /**
   * Reads one logical line: a line ending in a backslash is joined with the next one, the
   * backslash-newline pair being dropped as the shell does. Returns `null` at the end of input.
   */
  fun readBackslashContinuedLine(reader: BufferedReader): String? {
    var line = reader.readLine() ?: return null
    val result = StringBuilder()
    while (line.endsWith('\\')) {
      result.append(line, 0, line.length - 1)
      line = reader.readLine() ?: return result.toString()
    }
    return result.append(line).toString()
  }
}
