/*
 * Turns clangd location text of the form "path:line:col" and its range variants into
 * ParsedLocation values holding file info, a 1-based line and column range and an optional mode.
 * retrieveLocation splits off an optional " <Spelling=...>" part, runs extractLocation on each
 * piece and picks one result. extractLocation tries three regexes in a fixed order. Every match
 * resolves its path through getFileInfo, which converts WSL paths when the converter reports WSL
 * mode and then looks the file up in the VFS.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import java.nio.file.InvalidPathException
import java.nio.file.Paths

internal class ClangdLocationParser(val urlConverter: ClangUrlConverter?) {
  /**
   * Groups are path, line, start column and end column; the optional trailing "$..." group is
   * skipped and its inner text becomes the mode, which is empty when absent.
   */
  private val rangeInSameLineRe = Regex("<?(.*?):([0-9]+):([0-9]+), col:([0-9]+)>?(\\\$(.*))?")
  private val rangeSpanningMultipleLinesRe = Regex("<?(.*?):([0-9]+):([0-9]+), line:([0-9]+):([0-9]+)>?(\\\$(.*))?")
  /**
   * The trailing ".*" lets this pattern accept anything after "path:line:col", including the range
   * forms, so it must be tried last.
   */
  private val lineColWithMode = Regex("<?(.*?):([0-9]+):([0-9]+)(:(.*))?.*")

  fun retrieveLocation(text: String): ParsedLocation? {
    // Blank text and any text containing "$macro" produce no location.
    if (text.isBlank() || text.contains("\$macro")) return null

    // A location may carry a second one in a " <Spelling=...>" part; both are parsed and one of them is chosen
    val expansionString = " <Spelling="
    val expansionBegin = text.indexOf(expansionString)
    // When there is no spelling part, expansionBegin is -1 and the search starts at index 0, so
    // the check below needs both indexes.
    val expansionEnd = text.indexOf('>', expansionBegin + 1)

    val spelling: ParsedLocation?
    val expansion: ParsedLocation?
    if (expansionBegin != -1 && expansionEnd != -1) {
      val expansionText = text.substring(expansionBegin + expansionString.length, expansionEnd)
      // Removes " <Spelling=" through the closing '>' inclusive; for "a.cc:3:4
      // <Spelling=b.h:1:2>", spellingText is "a.cc:3:4" and expansionText is "b.h:1:2".
      val spellingText = text.removeRange(expansionBegin, expansionEnd + 1)

      spelling = extractLocation(spellingText.toString())
      expansion = extractLocation(expansionText)
    }
    else {
      spelling = extractLocation(text)
      expansion = null
    }

    // spelling wins if it lies on a later line, on the same line at a later column, or in a
    // different file; for example, spelling 5:7 against expansion 5:3 picks spelling, while equal
    // positions in one file pick expansion.
    return when {
      spelling == null -> expansion
      expansion == null -> spelling
      spelling.line1 > expansion.line1 -> spelling
      spelling.line1 == expansion.line1 && spelling.col1 > expansion.col1 -> spelling
      spelling.fileInfo.filePath != expansion.fileInfo.filePath -> spelling
      else -> expansion
    }
  }

  private fun getFileInfo(path: String): FileInfo? {
    val filePath = if (urlConverter?.isWslMode() == true) urlConverter.fromWslPath(path)!! else path
    return try {
      FileInfo(filePath, VfsUtil.findFile(Paths.get(filePath), true))
    }
    catch (e: InvalidPathException) {
      null
    }
  }

  private fun parseRangeInLine(text: String): ParsedLocation? {
    val res = rangeInSameLineRe.matchEntire(text)
    if (res != null) {
      val (fp, l1, c1, c2, _, m) = res.destructured

      val fileInfo = getFileInfo(fp) ?: return null
      // A range on a single line, so both line values are l1.
      return ParsedLocation(fileInfo, l1.toInt(), l1.toInt(), c1.toInt(), c2.toInt(), m)
    }
    return null
  }

  private fun parseRangeMultipleLines(text: String): ParsedLocation? {
    val res = rangeSpanningMultipleLinesRe.matchEntire(text)
    if (res != null) {
      val (fp, l1, c1, l2, c2, _, m) = res.destructured

      val fileInfo = getFileInfo(fp) ?: return null
      return ParsedLocation(fileInfo, l1.toInt(), l2.toInt(), c1.toInt(), c2.toInt(), m)
    }
    return null
  }

  private fun parseRangeWithMode(text: String): ParsedLocation? {
    val res = lineColWithMode.matchEntire(text)
    if (res != null) {
      val (fp, l1, c1, _, m) = res.destructured

      val fileInfo = getFileInfo(fp) ?: return null
      // A single point: the end line and column equal the start.
      return ParsedLocation(fileInfo, l1.toInt(), l1.toInt(), c1.toInt(), c1.toInt(), m)
    }
    return null
  }

  private fun extractLocation(text: String): ParsedLocation? {
    //1. same line: /path/file.cc:20:30, col:40
    //2. spanning multiple lines: /path/file.cc:20:30, line:40:70
    //3. mode only: /path/file.cc:20:30:mode

    return parseRangeInLine(text) ?: parseRangeMultipleLines(text) ?: parseRangeWithMode(text)
  }


}
