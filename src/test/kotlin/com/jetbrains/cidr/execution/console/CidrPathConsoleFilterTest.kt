/*
 * Checks that console filters turn file references in output lines into links that open the file
 * at a 0-based line and column. CidrPathConsoleFilter resolves relative paths against the base
 * directory. It also finds an absolute path split by blanks into several tokens, and returns null
 * when no referenced file exists. CidrPathWithOffsetConsoleFilter links every reference on one
 * line.
 */
package com.jetbrains.cidr.execution.console

import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.cidr.execution.CidrPathWithOffsetConsoleFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CidrPathConsoleFilterTest {
  @Test
  fun linksCompilerDiagnosticsToSourcePlaces(@TempDir dir: Path) {
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/main.cpp"), "int main() {}\n")
    Files.createDirectories(dir.resolve("dir with space"))
    val spaced = Files.writeString(dir.resolve("dir with space/a.cpp"), "int a;\n")
    // The files are written to disk first, because a reference to a file that does not exist
    // yields no link, as the last check shows.
    val filter = CidrPathConsoleFilter(ProjectImpl(dir, PluginDescriptorLoader.loaded()), null, dir)

    // A path relative to the base directory, with line and column; both become 0-based.
    val previous = "make: building\n"
    val line = "src/main.cpp:12:3: warning: unused"
    // The second argument is the offset of the line's end in the whole output, so highlights are
    // shifted by the text before the line: "make: building\n" is 15 characters, so the link starts
    // at 15.
    val item = filter.applyFilter(line, previous.length + line.length)!!.resultItems.single()
    assertEquals(previous.length, item.highlightStartOffset)
    // The highlight covers path, line and column but not the colon and message after them.
    assertEquals(previous.length + "src/main.cpp:12:3".length, item.highlightEndOffset)
    val info = item.hyperlinkInfo as OpenFileHyperlinkInfo
    assertEquals("main.cpp", info.virtualFile.name)
    assertEquals(11, info.line)
    assertEquals(2, info.column)

    // An absolute path whose directory holds blanks is joined from several tokens.
    val spacedLine = "In file $spaced:2 error"
    val spacedItem = filter.applyFilter(spacedLine, spacedLine.length)!!.resultItems.single()
    assertEquals(spacedLine.indexOf(spaced.toString()), spacedItem.highlightStartOffset)
    // The highlight ends right after ":2", before the blank that starts the message.
    assertEquals(spacedLine.indexOf(" error"), spacedItem.highlightEndOffset)
    assertEquals(1, (spacedItem.hyperlinkInfo as OpenFileHyperlinkInfo).line)

    // 23 is the line's own length, so the line is taken as the whole output; the file does not
    // exist, so there is no result.
    assertNull(filter.applyFilter("no/such/file.cpp:1 here", 23))
  }

  @Test
  fun theFastFilterLinksToZeroBasedLinesAndColumns(@TempDir dir: Path) {
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/main.cpp"), "int main() {}\n")
    val filter = CidrPathWithOffsetConsoleFilter(ProjectImpl(dir, PluginDescriptorLoader.loaded()), null, dir)
    val line = "src/main.cpp:12:3: warning: unused, see src/main.cpp:1"
    val links = filter.applyFilter(line, line.length)!!.resultItems.map { it.hyperlinkInfo as OpenFileHyperlinkInfo }
    // The second reference has only a line: 1 becomes 0, and the missing column becomes 0.
    assertEquals(listOf(11 to 2, 0 to 0), links.map { it.line to it.column })
  }
}
