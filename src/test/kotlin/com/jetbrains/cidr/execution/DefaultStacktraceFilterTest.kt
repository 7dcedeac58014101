/*
 * Checks that DefaultStacktraceFilter turns a debugger stack-frame line into a link to a file in
 * the project. A real application is started, and a project is created on a temporary directory
 * that holds src/main.c.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.idea.startApplication
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DefaultStacktraceFilterTest {
  @Test
  fun stackFramePathsLinkToProjectSourcesThroughTheDefaultToolchain(@TempDir dir: Path) {
    startApplication(emptyList())
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/main.c"), "int main() {}\n")
    val filter = DefaultStacktraceFilter(ProjectImpl(dir, PluginDescriptorLoader.loaded()))

    val line = "#1 0x0000555555555131 in main () at src/main.c:5"
    val info = filter.applyFilter(line, line.length)!!.resultItems.single().hyperlinkInfo as OpenFileHyperlinkInfo
    assertEquals("main.c", info.virtualFile.name)
    assertEquals(4, info.line)
  }
}
