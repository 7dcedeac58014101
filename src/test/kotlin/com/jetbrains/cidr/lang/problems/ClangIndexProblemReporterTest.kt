/*
 * Checks how ClangIndexProblemReporter feeds the project's ProblemsCollector. A problem of another
 * kind, added first, is never touched. Each updateIndexProblems call replaces the file's earlier
 * indexer problems, so "old" disappears. cleanupStaleProblems then drops the problem whose
 * generation is older than the file's modification stamp.
 */
package com.jetbrains.cidr.lang.problems

import com.intellij.analysis.problemsView.FileProblem
import com.intellij.analysis.problemsView.ProblemsCollector
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ClangIndexProblemReporterTest {
  @Test
  fun `index problems are replaced per file and dropped once the file changed`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = LocalFileSystem.getInstance().findFileByPath(Files.writeString(dir.resolve("a.cpp"), "int x;").toString())!!
    val collector = project.service<ProblemsCollector>()
    val otherKind = object : FileProblem {
      override fun getFile(): VirtualFile = file
      override fun getText() = "not from the indexer"
    }
    collector.problemAppeared(otherKind)
    // Only the text and the generation vary; the generation is what gets compared with
    // file.modificationStamp.
    fun problem(text: String, generation: Long) = ClangIndexProblem(project, 1, generation, 0, 0, file, "clangd.indexer.main", text, null)

    val reporter = project.service<ClangIndexProblemReporter>()
    reporter.updateIndexProblems(file, listOf(problem("old", file.modificationStamp)))
    // "stale" gets the stamp minus one, so it counts as made before the file's current version.
    reporter.updateIndexProblems(file, listOf(problem("new", file.modificationStamp), problem("stale", file.modificationStamp - 1)))
    // The other-kind problem comes first, followed by the new list in the order it was given.
    assertEquals(listOf("not from the indexer", "new", "stale"), collector.getFileProblems(file).map { it.text })

    reporter.cleanupStaleProblems()
    assertEquals(listOf("not from the indexer", "new"), collector.getFileProblems(file).map { it.text })
  }
}
