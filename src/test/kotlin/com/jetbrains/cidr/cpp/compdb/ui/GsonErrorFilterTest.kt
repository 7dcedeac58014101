/*
 * Tests the console filter that links "Malformed JSON: ... at line L column C" output to that
 * place in the file. The hyperlink factory is overridden to record the position, and the project
 * is a proxy that returns null for every call.
 */
package com.jetbrains.cidr.cpp.compdb.ui

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class GsonErrorFilterTest {
  private val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project

  @Test
  fun linksMalformedJsonLineToItsPosition() {
    var position: Pair<Int, Int>? = null
    val filter = object : GsonErrorFilter(project) {
      override fun createOpenFileHyperlink(line: Int, column: Int): HyperlinkInfo {
        position = line to column
        return HyperlinkInfo { }
      }
    }
    val line = "Malformed JSON: Expected value at line 3 column 7 path $[0]"
    val result = filter.applyFilter(line, 100)!!
    // The second argument is the offset where the line ends, so the highlight covers the whole
    // line, from 100 minus its length to 100.
    assertEquals(100 - line.length, result.highlightStartOffset)
    assertEquals(100, result.highlightEndOffset)
    assertEquals(2 to 6, position)
    // Without the "Malformed JSON:" prefix the line is not matched.
    assertNull(filter.applyFilter("Expected value at line 3 column 7", 40))
  }
}
