/*
 * Runs the clang project scan startup activity on a real project that holds a .clang-tidy file. It
 * records each scan event through the scan event listener. It checks the initial event sequence,
 * and which later file and workspace events lead to a rescan.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events.ClangScanEventListener
import com.jetbrains.cidr.lang.workspace.OCWorkspaceEventImpl
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The scan activity runs the file system, index and finishing scans in order, then rescans on content and workspace changes. */
class ClangProjectScanStartupActivityTest {
  @Test
  fun `the initial scans run in order, a content change rescans the files and a workspace change the index`(@TempDir dir: Path) {
    startApplication(emptyList())
    val projectDir = Files.createDirectories(dir.resolve("proj"))
    Files.writeString(projectDir.resolve(".clang-tidy"), "Checks: '*'")
    val inside = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(projectDir.resolve("main.cpp"), "int main() {}\n"))!!
    // This file lies outside the project directory, so a change to it must not trigger a scan.
    val outside = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("other.cpp"), "\n"))!!
    val projects = ProjectManager.getInstance() as ProjectManagerImpl
    val project = projects.openProject(projectDir)
    val events = LinkedBlockingQueue<String>()
    // Stores each event's text form, which the assertions compare with event class names.
    ClangScanEventListener.setListener { events.add(it.toString()) }
    val activity = ClangProjectScanStartupActivity()
    try {
      assertFalse(activity.isInitialScanFinished())
      activity.runActivitySync(project)
      // Polling until the queue is empty checks that exactly these three events ran, in this
      // order.
      assertEquals(listOf("ScanFileSystemEvent", "ScanIndexEvent", "InitialScanFinishedEvent"), generateSequence { events.poll() }.toList())
      assertTrue(activity.isInitialScanFinished())
      // The initial file system scan has registered the project's .clang-tidy file.
      assertEquals(setOf(projectDir.resolve(".clang-tidy").toFile()),
                   project.getService(ClangTidyFilesState::class.java).clangTidyFiles.toSet())

      val vfs = project.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
      vfs.after(listOf(VFileContentChangeEvent(null, outside)))
      vfs.after(listOf(VFileContentChangeEvent(null, inside)))
      // A rescan may arrive after the publish call returns, so the poll waits up to ten seconds.
      // The outside file's change produced no event ahead of this one.
      assertEquals("ScanFileSystemEvent", events.poll(10, TimeUnit.SECONDS))
      project.messageBus.syncPublisher(OCWorkspaceListener.TOPIC).workspaceChanged(OCWorkspaceEventImpl(true, false, false, false))
      assertEquals("ScanIndexEvent", events.poll(10, TimeUnit.SECONDS))
      // No further event comes within 200 ms, so each change caused at most one scan.
      assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS))
    }
    finally {
      // The listener is set on ClangScanEventListener itself, so it is cleared before other tests
      // run.
      ClangScanEventListener.setListener(null)
      projects.closeProject(project)
    }
  }
}
