package com.intellij.clion.profiling.eventtrace.parser.panels

import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineIntervalList
import javax.swing.tree.DefaultMutableTreeNode

/** The lines of a parsed trace in the order of its tree, and the span of time they cover. */
class EventTraceTimelineModel(val root: DefaultMutableTreeNode) {
  val lines: List<TraceEventLineIntervalList> =
    root.preorderEnumeration().toList().mapNotNull { (it as DefaultMutableTreeNode).userObject as? TraceEventLineIntervalList }

  val start: Long = lines.flatMap { it.list }.minOfOrNull { it.intervalEvent.start } ?: 0

  val end: Long = lines.flatMap { it.list }.maxOfOrNull { it.intervalEvent.end } ?: 0
}
