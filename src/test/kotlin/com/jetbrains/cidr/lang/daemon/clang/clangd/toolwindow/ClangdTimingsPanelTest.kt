/*
 * Checks that the timings panel's Refresh button asks the clangd language service for timing
 * statistics only once an editor is focused, and shows the answer as a table sorted by action
 * name. The test opens a project in a temporary directory and registers a provider on it whose
 * service records each requested file and returns fixed statistics. It then walks the panel's
 * Swing tree to find the button and the table. It clicks once with no editor, then sets lastEditor
 * to an editor proxy for a.cpp and clicks again.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.idea.startApplication
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.table.JBTable
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionActionStats
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFileStats
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import javax.swing.JButton

class ClangdTimingsPanelTest {
  @Test
  fun refreshShowsTheServerTimingsOfTheFocusedFileSortedByAction(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val asked = mutableListOf<VirtualFile>()
    // Every member is delegated to the service returned for a null provider; only
    // requestTimingStats is overridden, so each file the panel asks about lands in `asked`.
    val service = object : ClangLanguageService by ClangLanguageServiceProvider.getLanguageService(null as ClangLanguageServiceProvider?) {
      override fun requestTimingStats(file: VirtualFile): CompletableFuture<ClionFileStats> {
        asked += file
        // The map lists parse before dumpAST, so the expected table order shows that the panel
        // sorts rows by action name rather than keeping map order.
        return CompletableFuture.completedFuture(ClionFileStats(file.path, mapOf(
          "parse" to ClionActionStats("parse", 90, 250, 4), "dumpAST" to ClionActionStats("dumpAST", 7, 7, 1))))
      }
    }
    (project as ComponentManagerImpl).registerServiceInstance(ClangLanguageServiceProvider::class.java, object : ClangLanguageServiceProvider {
      // start, getServiceFuture and getService all hand out the same service with no delay; stop
      // completes with 0.
      override fun start() = CompletableFuture.completedFuture<ClangLanguageService>(service)
      override fun stop() = CompletableFuture.completedFuture(0)
      override fun getService() = service
      override fun getServiceFuture() = start()
    })
    // The file is written to disk and then refreshed into the VFS, so it has a VirtualFile and a
    // Document for the editor proxy.
    val source = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.writeString(dir.resolve("a.cpp"), "int a;"))!!
    val document = FileDocumentManager.getInstance().getDocument(source)
    val panel = ClangdTimingsPanel(project)
    // Each level holds the child containers of the level before it, and the walk stops at the
    // first empty level; flattening gives the panel and every component below it.
    val parts = generateSequence(listOf(panel as Container)) { level -> level.flatMap { it.components.filterIsInstance<Container>() }.ifEmpty { null } }.flatten().toList()
    val refresh = parts.filterIsInstance<JButton>().single { it.text == "Refresh!" }

    refresh.doClick()
    // With no focused editor, a refresh sends no request at all.
    assertEquals(emptyList<VirtualFile>(), asked)

    // The proxy answers getDocument with the a.cpp document and null for anything else, so the
    // panel can reach the file only through the editor's document.
    panel.lastEditor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Editor::class.java)) { _, m, _ ->
      if (m.name == "getDocument") document else null
    } as Editor
    refresh.doClick()
    val model = parts.filterIsInstance<JBTable>().single().model
    assertEquals(listOf(source), asked)
    // Avg. is total over count: parse 250 / 4 = 62.5 ms and dumpAST 7 / 1 = 7.0 ms. Both are
    // formatted with %.2f, so the expectation follows the locale's decimal separator. Last and
    // Total are whole milliseconds, and Count stays an Int.
    assertEquals(listOf(listOf("Action", "Avg.", "Last", "Total", "Count"),
                        listOf("dumpAST", "%.2f ms".format(7.0), "7 ms", "7 ms", 1),
                        listOf("parse", "%.2f ms".format(62.5), "90 ms", "250 ms", 4)),
                 (0 until model.rowCount).map { row -> (0 until model.columnCount).map { model.getValueAt(row, it) } })
  }
}
