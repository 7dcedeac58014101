package com.jetbrains.cidr.cpp.profiling.eventtrace.intervals

/**
 * One traced event: its name, when it started and ended, and how long it ran by itself (its whole span until
 * the time of nested events is taken off).
 */
class TraceIntervalEvent(val start: Long, val end: Long, val name: String = "") {
  var duration: Long = end - start
}

/**
 * One event as a line of the trace view shows it.
 */
class TraceEventLineInterval(val intervalEvent: TraceIntervalEvent)

/**
 * The intervals of one line of the trace view, ordered by start time, under the line's name.
 */
class TraceEventLineIntervalList(var name: String, val list: List<TraceEventLineInterval>) {
  override fun toString(): String = name
}
