/*
 * Turns console lines carrying the malformed-Gson message into links that open the compilation
 * database file at the reported position. applyFilter pulls out the line and column and converts
 * them to zero-based numbers. It then asks createOpenFileHyperlink, which subclasses may override,
 * for a link covering the whole line.
 */
package com.jetbrains.cidr.cpp.compdb.ui

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBUtil

open class GsonErrorFilter(
  private val myProject: Project
) : Filter {
  override fun applyFilter(string: String, entireLength: Int): Filter.Result? {
    // the bombed sequence limits how long the regex may run on this line
    val match = PATTERN.find(StringUtil.newBombedCharSequence(string, 250L))
    if (match != null) {
      val line = try {
        val group = match.groups["line"] ?: return null
        group.value.toInt() - 1
      }
      catch (ignore: NumberFormatException) {
        -1
      }
      val column = try {
        val group = match.groups["column"] ?: return null
        group.value.toInt() - 1
      }
      catch (ignore: NumberFormatException) {
        -1
      }
      val hyperlink = createOpenFileHyperlink(line, column)
      if (hyperlink != null) {
        // entireLength is the console offset at the end of this line, so subtracting the line's
        // length gives its start offset.
        return Filter.Result(
          entireLength - string.length,
          entireLength,
          hyperlink
        )
      }
    }
    return null
  }

  protected open fun createOpenFileHyperlink(line: Int, column: Int): HyperlinkInfo? =
    CompDBUtil.findDatabaseFile(myProject)?.let { compDB ->
      OpenFileHyperlinkInfo(myProject, compDB, line, column)
    }

  companion object {
    private val PREFIX = CompDBBundle.message("model.malformed.gson.prefix")
    private val PATTERN = Regex(PREFIX + """.*?at\s+line\s+(?<line>\d+)\s+column\s+(?<column>\d+)""")
  }
}
