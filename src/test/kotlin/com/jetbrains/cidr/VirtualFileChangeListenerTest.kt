/*
 * Checks the order of the callbacks VirtualFileChangeListener makes around batches of file events.
 * Recorder logs begin, then each reported change as event class and file name, then done. Nested
 * before and after calls form one outer batch: begin comes with the first before and done with the
 * last after. Without coalescing, a move is reported both before and after, and a rename to the
 * same name is dropped.
 */
package com.jetbrains.cidr

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class VirtualFileChangeListenerTest {
  private class Recorder(coalesce: Boolean) : VirtualFileChangeListener(coalesce) {
    val log = ArrayList<String>()
    override fun begin() { log += "begin" }
    override fun onFileChange(file: VirtualFile, event: VFileEvent) { log += "${event.javaClass.simpleName}:${file.name}" }
    override fun done() { log += "done" }
  }

  @Test
  fun `changes are reported before and after, once per outermost batch`(@TempDir dir: Path) {
    val fs = LocalFileSystem.getInstance()
    val file = fs.findFileByPath(Files.writeString(dir.resolve("a.c"), "").toString())!!
    val sub = fs.findFileByPath(Files.createDirectory(dir.resolve("sub")).toString())!!
    val root = fs.findFileByPath(dir.toString())!!
    val move = VFileMoveEvent(null, file, root, sub)
    // The old and new names are equal, so this property change is expected to give no callback.
    val sameName = VFilePropertyChangeEvent(null, file, VirtualFile.PROP_NAME, "a.c", "a.c")
    // A rename whose old and new names differ, so it is reported on both sides.
    val rename = VFilePropertyChangeEvent(null, file, VirtualFile.PROP_NAME, "b.c", "a.c")

    val recorder = Recorder(coalesce = false)
    recorder.before(listOf(move, sameName, VFileDeleteEvent(null, file)))
    // A nested batch, so no second begin is logged.
    recorder.before(listOf(rename))
    recorder.after(listOf(rename))
    // Closes the outer batch, so done is logged after this call's events.
    recorder.after(listOf(move, VFileContentChangeEvent(null, file)))
    assertEquals(listOf("begin", "VFileMoveEvent:a.c", "VFileDeleteEvent:a.c", "VFilePropertyChangeEvent:a.c",
                        "VFilePropertyChangeEvent:a.c", "VFileMoveEvent:a.c", "VFileContentChangeEvent:a.c", "done"), recorder.log)

    // Coalescing reports a move only before it.
    val coalescing = Recorder(coalesce = true)
    // A single batch, where begin and done still wrap the one report.
    coalescing.before(listOf(move))
    coalescing.after(listOf(move))
    assertEquals(listOf("begin", "VFileMoveEvent:a.c", "done"), coalescing.log)
  }
}
