/*
 * Checks two helpers that work on Swing tree nodes holding TraceEventLineIntervalList values.
 * durationAdd takes nested time off each enclosing interval, and compressRelaxTree merges
 * single-child chains and stops on a cancelled indicator. line builds a named list with one
 * interval event per (start, end) pair.
 */
package com.jetbrains.cidr.cpp.profiling.eventtrace.utils

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineInterval
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineIntervalList
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceIntervalEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.tree.DefaultMutableTreeNode

class TraceTreeUtilsTest {
  /**
   * Each pair is one event. Judging by the assertions below, a duration starts as end minus start,
   * so 2 to 4 lasts 2.
   */
  private fun line(name: String, vararg spans: Pair<Long, Long>) =
    TraceEventLineIntervalList(name, spans.map { TraceEventLineInterval(TraceIntervalEvent(it.first, it.second)) })

  @Test
  fun nestedDurationsAreTakenOffTheirEnclosingIntervals() {
    // inner and outer are siblings under the root, so the nesting that durationAdd finds comes
    // from the time spans, not from the tree shape.
    val inner = line("inner", 2L to 4L, 22L to 25L)
    val outer = line("outer", 0L to 10L, 20L to 30L)
    val tree = DefaultMutableTreeNode("root")
    tree.add(DefaultMutableTreeNode(inner))
    tree.add(DefaultMutableTreeNode(outer))

    durationAdd(tree)

    // 0 to 10 lasts 10, less 2 for inner's 2 to 4, giving 8. 20 to 30 lasts 10, less 3 for 22 to
    // 25, giving 7.
    assertEquals(listOf(8L, 7L), outer.list.map { it.intervalEvent.duration })
    // The inner intervals enclose nothing, so they keep their own lengths.
    assertEquals(listOf(2L, 3L), inner.list.map { it.intervalEvent.duration })
  }

  @Test
  fun singleChildChainsAreJoinedIntoOneName() {
    val x = line("x")
    val root = DefaultMutableTreeNode("root")
    val a = DefaultMutableTreeNode("a")
    root.add(a)
    a.add(DefaultMutableTreeNode(x))
    a.add(DefaultMutableTreeNode(line("y")))
    val p = DefaultMutableTreeNode("p")
    val q = line("q")
    p.add(DefaultMutableTreeNode(q))
    val indicator = EmptyProgressIndicator()

    // The call returns true when compression runs to the end; a null indicator is accepted too.
    assertTrue(compressRelaxTree(root, indicator))
    assertTrue(compressRelaxTree(p, null))

    // Under the root, a and its first child x become one node named "a |&| x", and y stays beside
    // it.
    assertEquals(listOf("a |&| x", "y"), root.children().toList().map { (it as DefaultMutableTreeNode).userObject.toString() })
    assertSame(q, p.userObject)
    // p takes q as its user object, and q is renamed with both names joined by " |&| ", leaving p
    // a leaf.
    assertEquals("p |&| q", q.name)
    assertTrue(p.isLeaf)
  }

  @Test
  fun cancelledIndicatorStopsCompression() {
    val indicator = EmptyProgressIndicator().apply { cancel() }
    // An indicator cancelled in advance makes the call return false, even for a root with no
    // children.
    assertFalse(compressRelaxTree(DefaultMutableTreeNode("root"), indicator))
  }
}
