/*
 * Checks CompDBProjectStatusAndFixesProvider on a directory that holds a compile_commands.json but
 * has not been loaded as a compilation database project. A real application is started and the
 * directory is opened as a project. Files are looked up through the local virtual file system and
 * passed to the provider one at a time. Inside the project, the source file and the database both
 * get the same project-scoped warning, and the matching notification. A text file and a file
 * outside the project get nothing. The offered actions depend on the file kind: the database
 * offers loading, a source file offers choosing a database, and an outside file offers none.
 */
package com.jetbrains.cidr.cpp.external.system.project.ui

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.compdb.ui.projectStatus.CompDBProjectStatusAndFixesProvider
import com.jetbrains.cidr.project.ui.notifications.ProjectNotification
import com.jetbrains.cidr.project.ui.widget.DefaultWidgetStatus
import com.jetbrains.cidr.project.ui.widget.Scope
import com.jetbrains.cidr.project.ui.widget.Status
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ExternalProjectStatusAndFixesProviderBaseTest {
  @Test
  fun unlinkedCompDBProjectIsReportedAndOffersLoading(@TempDir root: Path) {
    val dir = Files.createDirectory(root.resolve("p"))
    // Only an empty JSON array is written, and the provider still treats the project as present
    // but not loaded.
    Files.writeString(dir.resolve("compile_commands.json"), "[]")
    Files.writeString(dir.resolve("main.cpp"), "int main() {}")
    Files.writeString(dir.resolve("notes.txt"), "")
    // Written to the temp root, one level above the opened directory, so this file lies outside
    // the project.
    Files.writeString(root.resolve("outside.cpp"), "")
    // The application is started before any platform service is looked up below.
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val fs = LocalFileSystem.getInstance()
    val provider = CompDBProjectStatusAndFixesProvider()
    // findFileByNioFile returns null for a path it cannot find; the files were just written, so
    // these lookups are expected to succeed.
    val source = fs.findFileByNioFile(dir.resolve("main.cpp"))!!
    val database = fs.findFileByNioFile(dir.resolve("compile_commands.json"))!!

    val expected = DefaultWidgetStatus(Status.Warning, Scope.Project, "The project is not configured: load it to get full code insight")
    assertEquals(expected, provider.getWidgetStatus(project, source))
    assertEquals(expected, provider.getWidgetStatus(project, database))
    assertEquals(ProjectNotification(Status.Warning, expected.text), provider.getProjectNotification(project, source))
    // notes.txt lies inside the project but still gets null, so the warning depends on the file
    // type and not only on its location.
    assertNull(provider.getWidgetStatus(project, fs.findFileByNioFile(dir.resolve("notes.txt"))!!))
    assertNull(provider.getWidgetStatus(project, fs.findFileByNioFile(root.resolve("outside.cpp"))!!))

    // An empty data context is passed, so the differing results below come from the file alone.
    val context = DataContext.EMPTY_CONTEXT
    assertEquals(listOf("Load Compilation Database Project"),
                 provider.collectFixes(project, database, context).map { it.templateText })
    assertEquals(listOf("Select compilation database"),
                 provider.collectFixes(project, source, context).map { it.templateText })
    // The file outside the project gets an empty list rather than null.
    assertEquals(emptyList<Any>(), provider.collectFixes(project, fs.findFileByNioFile(root.resolve("outside.cpp"))!!, context))
  }
}
