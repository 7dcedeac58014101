package com.intellij.clion.profiling.eventtrace.parser.events

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.intellij.clion.profiling.eventtrace.toolwindow.EventTraceToolWindowUi.EventTraceFileContainer
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineInterval
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceEventLineIntervalList
import com.jetbrains.cidr.cpp.profiling.eventtrace.intervals.TraceIntervalEvent
import com.jetbrains.cidr.cpp.profiling.eventtrace.utils.compressRelaxTree
import com.jetbrains.cidr.cpp.profiling.eventtrace.utils.durationAdd
import java.nio.file.Path
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.io.path.bufferedReader
import kotlin.io.path.name

/** One finished event of a trace: what ran, from [start] to [end] (in the trace's time unit), on which [thread]. */
class TraceEvent(val name: String, val start: Long, val end: Long, val thread: String)

/** Reports the profiles whose trace could not be read. */
class TraceParsingResultLogger {
  fun addContainerFailed(container: EventTraceFileContainer) {
    LOG.warn("No trace file for $container")
  }

  private companion object {
    val LOG = logger<TraceParsingResultLogger>()
  }
}

/**
 * Reads a trace file written as JSON into the tree the trace views show: under the root (the file's name) a node per thread,
 * under it a line per nesting depth holding the events at that depth in time order, each with the time it ran by itself.
 * A reload reads [filesCount] files, and each one moves [progressIndicator] by its share.
 */
abstract class JSONTraceEventParser(private val filesCount: Int) {
  var progressIndicator: ProgressIndicator? = null

  /** Whether a node with a single child is folded into it. */
  var compact: Boolean = false

  /** Whether the lines of a thread go from the innermost depth out; else from the outermost in. */
  var reverseList: Boolean = false

  val resultLogger: TraceParsingResultLogger = TraceParsingResultLogger()

  /** The finished events the JSON of a trace holds. */
  protected abstract fun readEvents(json: JsonElement): List<TraceEvent>

  fun parse(path: Path): DefaultMutableTreeNode {
    val part = 1.0 / 3 / filesCount.coerceAtLeast(1)
    val events = path.bufferedReader().use { readEvents(JsonParser.parseReader(it)) }
    advance(part)
    val root = DefaultMutableTreeNode(path.name)
    for ((thread, threadEvents) in events.groupBy { it.thread }) {
      val threadNode = DefaultMutableTreeNode(thread)
      // innermost first, as durationAdd takes each line's enclosing line to be the next one
      lines(threadEvents).asReversed().forEach { threadNode.add(DefaultMutableTreeNode(it)) }
      durationAdd(threadNode)
      if (!reverseList) threadNode.children().toList().reversed().forEach { threadNode.add(it as DefaultMutableTreeNode) }
      root.add(threadNode)
    }
    advance(part)
    if (compact) compressRelaxTree(root, progressIndicator, part) else advance(part)
    return root
  }

  /** The events of one thread by depth, the outermost first: an event is one deeper than the events still running when it starts. */
  private fun lines(events: List<TraceEvent>): List<TraceEventLineIntervalList> {
    val depths = mutableListOf<MutableList<TraceEventLineInterval>>()
    val running = ArrayDeque<TraceEvent>()
    for (event in events.sortedWith(compareBy<TraceEvent> { it.start }.thenByDescending { it.end })) {
      while (running.isNotEmpty() && running.last().end <= event.start) running.removeLast()
      if (depths.size == running.size) depths.add(mutableListOf())
      depths[running.size].add(TraceEventLineInterval(TraceIntervalEvent(event.start, event.end, event.name)))
      running.addLast(event)
    }
    return depths.mapIndexed { depth, intervals -> TraceEventLineIntervalList(depth.toString(), intervals) }
  }

  private fun advance(part: Double) {
    progressIndicator?.let { it.fraction += part }
  }
}
