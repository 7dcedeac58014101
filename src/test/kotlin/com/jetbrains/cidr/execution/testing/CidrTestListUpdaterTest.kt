/*
 * Checks the test list updater's file queue, its scan, its retry back-off, its indexing indicator
 * and its first-scan ordering on a bare project. A single file goes to the head of the queue
 * without being added twice. A bulk set is appended minus the files already queued, and a scan
 * hands out files one at a time, reporting progress as a fraction of the queue. Cancelling ends
 * the scan and marks the list indexed; a callback given after that runs at once, while one given
 * before does not run on cancel.
 */
package com.jetbrains.cidr.execution.testing

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.execution.testing.tcatch.CidrCatchTestFramework
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedList

class CidrTestListUpdaterTest {
  /**
   * Writes a small source file for each name and returns its virtual file, in the order given.
   */
  private fun files(dir: Path, vararg names: String): List<VirtualFile> = names.map {
    Files.writeString(dir.resolve(it), "int x;\n")
    LocalFileSystem.getInstance().findFileByPath(dir.resolve(it).toString())!!
  }

  @Test
  fun `files are queued without duplicates, the latest single file first, and a scan walks them with its progress`(@TempDir dir: Path) {
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val framework = CidrCatchTestFramework()
    val updater = framework.getUpdater(project)
    // The framework keeps one updater per project, so a repeated call returns the same instance.
    assertSame(updater, framework.getUpdater(project))
    val (a, b, c) = files(dir, "a.cc", "b.cc", "c.cc")

    updater.scheduleBulkUpdate(hashSetOf(b))
    updater.scheduleUpdate(c)
    updater.scheduleUpdate(a)
    updater.scheduleUpdate(c)
    // Traced: b first, then c in front, then a in front, then c again moves back to the front
    // rather than being added twice, giving c, a, b.
    assertEquals(listOf(c, a, b), updater.processingQueue.toList())
    // A bulk update leaves out what is queued already and appends the rest.
    val bulk = hashSetOf(a, b)
    updater.scheduleBulkUpdate(bulk)
    // The call empties the bulk set passed in.
    assertTrue(bulk.isEmpty())
    assertEquals(listOf(c, a, b), updater.processingQueue.toList())
    assertTrue(updater.isIndexing)
    assertFalse(updater.isIndexed)

    var ranAtOnce = false
    var ranLater = false
    updater.runWhenIndexed { ranLater = true }
    assertFalse(ranLater)

    // The file being read stays queued until the scan asks for the next one.
    val scan = updater.scheduledFilesIterator
    assertTrue(scan.hasNext())
    assertEquals(c, scan.next())
    // Progress counts the handed-out file against the three queued: 1 of 3.
    assertEquals(1.0 / 3, updater.fraction)
    assertEquals(listOf(c, a, b), updater.processingQueue.toList())
    assertTrue(scan.hasNext())
    // Asking hasNext drops the file handed out before, so only a and b remain queued.
    assertEquals(listOf(a, b), updater.processingQueue.toList())
    assertEquals(a, scan.next())
    assertEquals(2.0 / 3, updater.fraction)

    updater.cancelTestIndexing(false, false)
    assertFalse(scan.hasNext())
    // After cancelling, the fraction reads complete even though b was never handed out.
    assertEquals(1.0, updater.fraction)
    assertTrue(updater.isIndexed)
    updater.runWhenIndexed { ranAtOnce = true }
    assertTrue(ranAtOnce)
    assertFalse(ranLater)
  }

  @Test
  fun `a pass postponed while symbols are not up to date backs off from one to thirty seconds`(@TempDir dir: Path) {
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val updater = CidrCatchTestFramework().getUpdater(project)
    val (a) = files(dir, "a.cc")

    updater.scheduleUpdate(a)
    // Scheduling a single file sets the queue's merging span to the retry timeout.
    assertEquals(CidrTestListUpdater.TEST_DETECTION_PASS_RETRY_TIMEOUT, updater.myUpdateQueue.mergingTimeSpan)
    val spans = ArrayList<Int>()
    repeat(7) {
      updater.myUpdateQueue.flush()
      // The postponed pass is queued again and nothing is scanned.
      assertFalse(updater.myUpdateQueue.isEmpty)
      assertEquals(listOf(a), updater.processingQueue.toList())
      updater.cancelTestIndexing(false, false)
      updater.scheduleBulkUpdate(hashSetOf(a))
      spans.add(updater.myUpdateQueue.mergingTimeSpan)
    }
    // Each postponed bulk pass doubles the span, starting from one second, until it stops growing
    // at thirty seconds.
    assertEquals(listOf(1000, 2000, 4000, 8000, 16000, 30000, 30000), spans)
    // A single file starts again at the short span.
    updater.cancelTestIndexing(false, false)
    updater.scheduleUpdate(a)
    assertEquals(CidrTestListUpdater.TEST_DETECTION_PASS_RETRY_TIMEOUT, updater.myUpdateQueue.mergingTimeSpan)
  }

  @Test
  fun `an indexing indicator shows the indexing task at its first check after the declared delay`(@TempDir dir: Path) {
    val project = ProjectImpl(dir, PluginDescriptorLoader.loaded())
    val updater = CidrCatchTestFramework().getUpdater(project)
    val delayId = "cidr.test.framework.showIndexingAsTask.before.visible.ms"
    // Sixty seconds is set only around the first indicator; the second one is made after the
    // property is cleared.
    System.setProperty(delayId, "60000")
    try {
      // Within the delay a check shows nothing.
      assertFalse(updater.CidrProgressIndicatorBase().isCanceled)
      assertFalse(updater.isVisible)
    }
    finally {
      System.clearProperty(delayId)
    }
    // With the declared delay of 0 ms the first check once a millisecond has passed shows it.
    val indicator = updater.CidrProgressIndicatorBase()
    Thread.sleep(5)
    assertFalse(indicator.isCanceled)
    assertTrue(updater.isVisible)
  }

  @Test
  fun `test-like names go first in the first scan's list`() {
    val dir = Files.createTempDirectory("roots")
    val holders = files(dir, "a.cc", "FooTest.cc", "barTest.cc", "b.cc", "x.UNIT.cc")
    val queue = LinkedList<VirtualFile>()
    // Test-like names are each put at the front, so they come out in reverse of their input order,
    // while the other names keep their order at the end.
    CidrTestListUpdater.fillCollectionWithTestFirst(holders, queue)
    assertEquals(listOf("x.UNIT.cc", "barTest.cc", "FooTest.cc", "a.cc", "b.cc"), queue.map { it.name })
  }
}
