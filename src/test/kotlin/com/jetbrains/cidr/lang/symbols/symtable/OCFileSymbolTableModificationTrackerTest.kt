/*
 * Checks that OCFileSymbolTableModificationTracker collects the files named by
 * OCFileSymbolTableListener events until stateAndReset hands them out as a snapshot and clears
 * them. Events are sent through the project's synchronous publisher, so they are recorded before
 * the next line runs.
 */
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.VfsUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCFileSymbolTableModificationTrackerTest {
  @Test
  fun `table events land in one snapshot each and dropping all tables starts over`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val a = VfsUtil.findFile(Files.writeString(dir.resolve("a.c"), ""), true)!!
    val b = VfsUtil.findFile(Files.writeString(dir.resolve("b.h"), ""), true)!!
    val tracker = OCFileSymbolTableModificationTracker.getInstance(project)
    val publisher = project.messageBus.syncPublisher(OCFileSymbolTableListener.TOPIC)

    publisher.onFileHasNewSymbolTableInPack(a)
    publisher.onFileHasInvalidSymbolTableInPack(b)
    // The snapshot holds a in the new-table set, b in the invalid-table set, and a version equal
    // to the tracker's current modification count.
    val first = tracker.stateAndReset
    assertEquals(setOf(a), first.filesWithNewSymbolTable)
    assertEquals(setOf(b), first.filesWithInvalidSymbolTable)
    assertEquals(tracker.modificationCount, first.version)

    publisher.onFileHasNewSymbolTableInPack(b)
    publisher.onAllSymbolTablesDropped()
    val second = tracker.stateAndReset
    // Dropping all tables forgets the pending file but still counts as a change.
    assertTrue(second.filesWithNewSymbolTable.isEmpty())
    // The two events since the first snapshot, b's new table and the drop of all tables, raise the
    // version by two even though the pending file is forgotten.
    assertEquals(first.version + 2, second.version)
  }
}
