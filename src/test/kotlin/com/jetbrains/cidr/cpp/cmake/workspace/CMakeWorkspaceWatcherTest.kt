/*
 * Creates a CMake project in a temporary directory, opens it, links it through CMakeWorkspace and
 * checks when the workspace rebuilds its model. The first test drives reloads directly with
 * scheduled reload tasks. It compares the model object's identity and the target names before and
 * after CMakeLists.txt changes on disk. The second test imitates editor edits: it writes the file,
 * sends a whole-text document event through the editor multicaster and flushes the watcher's
 * queue. It then reads the watcher's needsReload flag and the targets, with auto-reload off and
 * then on.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Reload tasks run once the workspace is linked, and one that asks only on change reloads only when a CMake file changed. */
class CMakeWorkspaceWatcherTest {
  @Test
  fun reloadsOnlyWhenACMakeFileOfTheModelChanged(@TempDir dir: Path) {
    val cmakeLists = dir.resolve("CMakeLists.txt")
    Files.writeString(cmakeLists, "cmake_minimum_required(VERSION 3.10)\nproject(Demo CXX)\nadd_executable(app main.cpp)\n")
    Files.writeString(dir.resolve("main.cpp"), "int main() { return 0; }\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CMakeWorkspace.getInstance(project)
    // Even a forced task leaves the model null while no CMake project is linked, as the next
    // assertion shows.
    workspace.scheduleReload(CMakeWorkspaceReloadTask.force())
    assertNull(workspace.model, "nothing is linked yet")

    workspace.linkCMakeProject(dir.toFile())
    // no profile of the user's and no presets: the default one is loaded
    assertEquals(listOf("Debug"), CMakeSettings.getInstance(project).profiles.map { it.name })
    // Kept so that later reloads can be checked by identity rather than by equal content.
    val first = workspace.model!!
    assertEquals(listOf("app"), workspace.modelTargets.map { it.name })

    // A default task reloads only on change, and nothing has changed, so assertSame expects the
    // very same model object back.
    workspace.scheduleReload(CMakeWorkspaceReloadTask())
    assertSame(first, workspace.model)

    Files.writeString(cmakeLists, "cmake_minimum_required(VERSION 3.10)\nproject(Demo CXX)\nadd_executable(app main.cpp)\nadd_executable(tool main.cpp)\n")
    // Moves the modification time 5 seconds ahead, so the rewritten file counts as newer than the
    // loaded one even if both writes fall within the file system's timestamp resolution.
    cmakeLists.toFile().setLastModified(cmakeLists.toFile().lastModified() + 5000)
    workspace.scheduleReload(CMakeWorkspaceReloadTask())
    // This time the change is seen, so the rebuilt model also has the second executable.
    assertEquals(listOf("app", "tool"), workspace.modelTargets.map { it.name })
  }

  @Test
  fun anEditedCMakeFileReloadsWithAutoReloadElseMarksTheProject(@TempDir dir: Path) {
    val cmakeLists = dir.resolve("CMakeLists.txt")
    val app = "cmake_minimum_required(VERSION 3.10)\nproject(Demo CXX)\nadd_executable(app main.cpp)\n"
    Files.writeString(cmakeLists, app)
    Files.writeString(dir.resolve("main.cpp"), "int main() { return 0; }\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CMakeWorkspace.getInstance(project)
    workspace.linkCMakeProject(dir.toFile())
    val watcher = workspace.watcher
    // A refresh is used so the virtual file system knows the file written just before the project
    // was opened.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(cmakeLists)!!
    // Writes the text to disk, then reports it as an insertion of the whole text at offset 0 into
    // the file's document. Flushing the queue makes the watcher handle the event before the
    // caller's assertions run.
    fun edit(text: String) {
      Files.writeString(cmakeLists, text)
      val document = FileDocumentManager.getInstance().getDocument(file)!!
      EditorFactory.getInstance().eventMulticaster.documentChanged(object : DocumentEvent(document) {
        override fun getOffset() = 0
        override fun getOldLength() = 0
        override fun getNewLength() = text.length
        override fun getOldFragment(): CharSequence = ""
        override fun getNewFragment(): CharSequence = text
        override fun getOldTimeStamp() = 0L
      })
      watcher.myChangedDocumentsQueue.flush()
    }

    // Same text as the loaded model, so no reload is flagged.
    edit(app)
    assertFalse(watcher.needsReload, "the text is the one loaded")
    // With auto-reload off, a real change only sets the flag; the model keeps its single target
    // "app".
    edit(app + "add_executable(tool main.cpp)\n")
    assertTrue(watcher.needsReload)
    assertEquals(listOf("app"), workspace.modelTargets.map { it.name })

    // With auto-reload on, the next edit reloads the model at once and leaves the flag cleared.
    CMakeSettings.getInstance(project).isAutoReloadEnabled = true
    edit(app + "add_executable(tool main.cpp)\nadd_executable(other main.cpp)\n")
    assertFalse(watcher.needsReload)
    // The names are sorted because the test does not rely on the model's target order.
    assertEquals(listOf("app", "other", "tool"), workspace.modelTargets.map { it.name }.sorted())
  }
}
