/*
 * Checks CppCompilerOutputParser on compiler diagnostics. The parser reads one diagnostic line and
 * then pulls the following lines from a BuildOutputInstantReader. When it accepts the message it
 * emits a file message event and returns true. A small Reader class serves prepared lines in place
 * of real build output. The tests show that an error is accepted only when it names an existing
 * file and is followed by a source line and a caret line. Warnings, unknown files and messages
 * with no caret line return false.
 */
package com.jetbrains.cidr.cpp.gradle.execution.build.output

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FileMessageEventImpl
import com.intellij.build.output.BuildOutputInstantReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CppCompilerOutputParserTest {
  /**
   * Serves the given lines in order and returns null once they run out; pushBack does nothing, so
   * a line read ahead is never served again.
   */
  private class Reader(vararg lines: String) : BuildOutputInstantReader {
    private val rest = ArrayDeque(lines.toList())
    override fun getParentEventId(): Any = "build"
    override fun readLine(): String? = rest.removeFirstOrNull()
    override fun pushBack() {}
  }

  @Test
  fun `error with caret line becomes a file message`(@TempDir dir: File) {
    val source = File(dir, "a.cpp").apply { writeText("int x = ;\n") }
    val events = mutableListOf<BuildEvent>()
    val line = "${source.path}:1:9: error: expected expression"
    assertTrue(CppCompilerOutputParser().parse(line, Reader("int x = ;", "        ^~"), events::add))
    val event = events.single() as FileMessageEventImpl
    assertEquals(MessageEvent.Kind.ERROR, event.kind)
    assertEquals("expected expression", event.message)
    assertEquals(0, event.filePosition.startLine)
    assertEquals(8, event.filePosition.startColumn)
  }

  @Test
  fun `warnings, other files and unfinished messages are declined`(@TempDir dir: File) {
    val source = File(dir, "a.cpp").apply { writeText("") }
    val parser = CppCompilerOutputParser()
    assertFalse(parser.parse("${source.path}:1:1: warning: w", Reader("x", "^"), {}))
    // b.c was never created, so the path in this message names no existing file.
    assertFalse(parser.parse("${dir.path}/b.c:1:1: error: e", Reader("x", "^"), {}))
    // Only the source line follows, with no caret line, so the message counts as unfinished and is
    // declined.
    assertFalse(parser.parse("${source.path}:1:1: error: e", Reader("x"), {}))
  }
}
