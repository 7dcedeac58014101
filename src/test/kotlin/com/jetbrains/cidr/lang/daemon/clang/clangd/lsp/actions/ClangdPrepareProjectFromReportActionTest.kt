/*
 * Builds a report zip, fills the dialog with the report path and the extract path, and checks that
 * prepareProject extracts every entry under extractPath/myproject, keeping nested paths. A second
 * zip holds an entry that climbs out with "../". For it, prepareProject must throw
 * IllegalArgumentException and write nothing outside the project folder.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ClangdPrepareProjectFromReportActionTest {
  /**
   * Rewrites the whole zip on each call, because outputStream truncates the file; entry texts are
   * written as UTF-8.
   */
  private fun zip(file: File, entries: Map<String, String>) = ZipOutputStream(file.outputStream()).use { out ->
    entries.forEach { (name, text) ->
      out.putNextEntry(ZipEntry(name))
      out.write(text.toByteArray())
      out.closeEntry()
    }
  }

  @Test
  fun theReportIsExtractedIntoTheNamedProjectFolderAndNoEntryLeavesIt(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(Files.createDirectory(dir.resolve("ide")))
    val report = dir.resolve("report.zip").toFile()
    zip(report, mapOf("compile_commands.json" to "[]", "drive_C/src/main.cpp" to "int main() {}"))
    val dialog = ClangdPrepareProjectFromReportDialog(project).apply {
      reportPath = report.path
      extractPath = dir.resolve("out").toString()
    }

    val projectDir = ClangdPrepareProjectFromReportAction().prepareProject(dialog)
    // No project name was set, so the folder is named myproject; both sides are canonical files,
    // so the comparison does not depend on how the path is spelled.
    assertEquals(dir.resolve("out/myproject").toFile().canonicalFile, projectDir)
    assertEquals("[]", File(projectDir, "compile_commands.json").readText())
    assertEquals("int main() {}", File(projectDir, "drive_C/src/main.cpp").readText())

    zip(report, mapOf("../escaped.txt" to "x"))
    // A new name, so the second run targets out/second rather than the folder the first run
    // filled.
    dialog.projectName = "second"
    assertThrows(IllegalArgumentException::class.java) { ClangdPrepareProjectFromReportAction().prepareProject(dialog) }
    // out/second/../escaped.txt would resolve to this path.
    assertFalse(dir.resolve("out/escaped.txt").toFile().exists())
  }
}
