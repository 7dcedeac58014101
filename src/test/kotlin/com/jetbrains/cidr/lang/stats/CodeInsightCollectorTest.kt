/*
 * Checks that CodeInsightCollector logs one status event for each file selected in the editor.
 * Selection changes are sent through the project's synchronous FILE_EDITOR_MANAGER publisher. A
 * small file in the project is expected as OK and a 21 MiB file in the project as TOO_LARGE. A
 * file of the same size in a second temporary directory outside the project is expected as
 * NOT_IN_SOURCES.
 */
package com.jetbrains.cidr.lang.stats

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path

class CodeInsightCollectorTest {
  @Test
  fun `each file selected in the editor gets one code insight status`(@TempDir dir: Path, @TempDir outside: Path) {
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val fs = LocalFileSystem.getInstance()
    val small = dir.resolve("small.cpp").also { Files.writeString(it, "int main() {}\n") }
    // setLength makes a file of 22,020,096 bytes without writing any content.
    val large = dir.resolve("large.cpp").also { RandomAccessFile(it.toFile(), "rw").use { f -> f.setLength(21L * 1024 * 1024) } }
    // Same name and size as the large file, but in another directory, so only its location
    // differs.
    val foreign = outside.resolve("large.cpp").also { RandomAccessFile(it.toFile(), "rw").use { f -> f.setLength(21L * 1024 * 1024) } }
    val manager = FileEditorManager.getInstance(project)
    val publisher = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    val group = CodeInsightCollector().group
    // The group's log may already hold events, so only those logged after this count are compared.
    val before = group.loggedEvents.size
    for (path in listOf(small, large, foreign)) {
      publisher.selectionChanged(FileEditorManagerEvent(manager, null, fs.findFileByPath(path.toString())))
    }
    // Moving to no file logs nothing.
    publisher.selectionChanged(FileEditorManagerEvent(manager, null, null))

    // Each new event becomes a pair of its id and its built data map.
    val logged = group.loggedEvents.drop(before).map { it.eventId to it.data.build() }
    assertEquals(listOf(
      "status" to mapOf("status" to CodeInsightCollector.CodeInsightStatus.OK, "file_path" to fs.findFileByPath(small.toString())!!.path),
      "status" to mapOf("status" to CodeInsightCollector.CodeInsightStatus.TOO_LARGE, "file_path" to fs.findFileByPath(large.toString())!!.path),
      "status" to mapOf("status" to CodeInsightCollector.CodeInsightStatus.NOT_IN_SOURCES, "file_path" to fs.findFileByPath(foreign.toString())!!.path),
    ), logged)
  }
}
