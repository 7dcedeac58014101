/*
 * Parses small Chrome trace-event JSON files with GoogleTraceEventParser and checks the tree it
 * builds. The root is named after the file, it has one child per thread, and each thread holds
 * lines of nested events. The two helpers turn tree children and line lists into plain lists of
 * name, start and duration for comparison.
 */
package com.intellij.clion.profiling.googletrace

import com.intellij.clion.profiling.eventtrace.parser.events.GoogleTraceEventParser
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineIntervalList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.io.path.writeText

class GoogleTraceEventParserTest {
  /**
   * The node's children as a typed list, in tree order.
   */
  private fun DefaultMutableTreeNode.kids() = children().toList().map { it as DefaultMutableTreeNode }

  /**
   * Each interval event as a triple of name, start and duration.
   */
  private fun TraceEventLineIntervalList.events() = list.map { Triple(it.intervalEvent.name, it.intervalEvent.start, it.intervalEvent.duration) }

  @Test
  fun completeEventsNestIntoLinesWithTheirOwnTimeAsCMakeTracesAreShown(@TempDir dir: Path) {
    val trace = dir.resolve("event-trace.json")
    // Thread 2 has a metadata event naming it plus nested complete events; thread 3 has a single
    // event.
    trace.writeText("""{"traceEvents": [
      {"ph": "M", "name": "thread_name", "pid": 1, "tid": 2, "args": {"name": "main"}},
      {"ph": "X", "name": "project", "ts": 0, "dur": 100, "pid": 1, "tid": 2},
      {"ph": "X", "name": "add_executable", "ts": 10, "dur": 30, "pid": 1, "tid": 2},
      {"ph": "X", "name": "include", "ts": 50.7, "dur": 40, "pid": 1, "tid": 2},
      {"ph": "X", "name": "set", "ts": 60, "dur": 5, "pid": 1, "tid": 2},
      {"ph": "X", "name": "configure", "ts": 0, "dur": 20, "pid": 1, "tid": 3}
    ]}""")
    val root = GoogleTraceEventParser(1).apply { compact = true; reverseList = true }.parse(trace)

    assertEquals("event-trace.json", root.userObject)
    val (main, other) = root.kids()
    // The thread_name metadata event names thread 2 "main". In the expected lines below, project's
    // 100 minus its children's 30 and 40 leaves 30, include's 40 minus set's 5 leaves 35, and the
    // fractional start 50.7 is cut to 50.
    assertEquals("main", main.userObject)
    // innermost line first; each event keeps the time its nested events did not take
    assertEquals(listOf(listOf(Triple("set", 60L, 5L)),
                        listOf(Triple("add_executable", 10L, 30L), Triple("include", 50L, 35L)),
                        listOf(Triple("project", 0L, 30L))),
                 main.kids().map { (it.userObject as TraceEventLineIntervalList).events() })
    // a thread of one line is folded into that line
    val folded = other.userObject as TraceEventLineIntervalList
    // The folded line's name carries process and thread ids 1:3.
    assertEquals("1:3 |&| 0", folded.name)
    assertEquals(listOf(Triple("configure", 0L, 20L)), folded.events())
  }

  @Test
  fun beginAndEndEventsOfAThreadPairUpLikeBrackets(@TempDir dir: Path) {
    val trace = dir.resolve("trace.json")
    // A bare JSON array, without the traceEvents wrapper, is accepted too; each E closes the
    // latest open B on the same thread.
    trace.writeText("""[
      {"ph": "B", "name": "outer", "ts": 0, "pid": 1, "tid": 1},
      {"ph": "B", "name": "inner", "ts": 5, "pid": 1, "tid": 1},
      {"ph": "E", "ts": 8, "pid": 1, "tid": 1},
      {"ph": "E", "ts": 10, "pid": 1, "tid": 1}
    ]""")
    val thread = GoogleTraceEventParser(1).parse(trace).kids().single()

    // outer runs from 0 to 10, and inner's 3 (from 5 to 8) is taken off to leave 7; inner sits on
    // its own line below outer.
    assertEquals(listOf(listOf(Triple("outer", 0L, 7L)), listOf(Triple("inner", 5L, 3L))),
                 thread.kids().map { (it.userObject as TraceEventLineIntervalList).events() })
  }
}
