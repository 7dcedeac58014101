/*
 * Checks the header/source switch action on real files in a temporary project. The action must be
 * hidden for a text file. For foo.cpp it must open foo.h, its only counterpart, and the project's
 * recent cache must record that choice. Each event carries only the project and the file.
 */
package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The Switch Header/Source action: the only counterpart of a source is opened and remembered; other files are not offered. */
class OCSwitchHSActionTest {
  @Test
  fun `the only counterpart is opened and remembered`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Writes each empty file, then looks it up by path in the virtual file system.
    val files = listOf("foo.cpp", "foo.h", "bar.h", "notes.txt")
      .associateWith { LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(it), ""))!! }
    val action = ActionManager.getInstance().getAction("OCSwitchHeaderSource")!!
    fun event(file: String) = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE, files.getValue(file)).build())

    val onText = event("notes.txt")
    action.update(onText)
    // A .txt file is neither header nor source, so the action is hidden.
    assertFalse(onText.presentation.isEnabledAndVisible)

    val onSource = event("foo.cpp")
    action.update(onSource)
    assertTrue(onSource.presentation.isEnabledAndVisible)
    // bar.h shares no base name with foo.cpp, so foo.h is the only counterpart.
    action.actionPerformed(onSource)

    val cache = project.getService(OCSwitchHSRecentCache::class.java)
    // Polls every 20 ms for up to 30 s, since the cache entry may be recorded after
    // actionPerformed returns.
    val deadline = System.currentTimeMillis() + 30_000
    while (cache.getLastUsedTargetIfExists(files.getValue("foo.cpp")) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals("foo.h", cache.getLastUsedTargetIfExists(files.getValue("foo.cpp"))?.name)
    // Only the counterpart is open; foo.cpp itself was never opened in an editor.
    assertEquals(listOf("foo.h"), FileEditorManager.getInstance(project).openFiles.map { it.name })
  }
}
