package com.jetbrains.cidr.execution.debugger

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlin.math.max

/**
 * One bar of the debug events timeline: something the debugger did from [startTime] until [finishTime]
 * (null while it goes on). Times are in milliseconds.
 */
class TimelineElement(
  val title: String,
  val startTime: Long,
  finishTime: Long? = null,
  val details: String = "",
  /** A bar that stands for nothing recorded yet. */
  val isEmptyPlaceholder: Boolean = false,
) {
  @Volatile
  var finishTime: Long? = finishTime
    internal set

  override fun toString(): String = title
}

/**
 * Something that happened to the debug session as a whole (started, paused, resumed, stopped) at [time].
 */
data class DebugSessionEvent(val name: String, val time: Long)

/**
 * The debug events timeline of a session: the elements (one row each, in the order they came) and the session's
 * events, on a time axis starting at [startTime]. [clock] gives the current time in milliseconds.
 */
class TimelineModel(private val clock: () -> Long = System::currentTimeMillis) {
  private val myElements = CopyOnWriteArrayList<TimelineElement>()
  private val myDebugSessionEvents = CopyOnWriteArrayList<DebugSessionEvent>()
  private val myUpdateListeners = CopyOnWriteArrayList<() -> Unit>()

  val elements: List<TimelineElement>
    get() = myElements

  val debugSessionEvents: List<DebugSessionEvent>
    get() = myDebugSessionEvents

  @Volatile
  var selectedElement: TimelineElement? = null

  /** The time of the first event or element; the time the model was made while there is none. */
  @Volatile
  var startTime: Long = clock()
    private set

  private var hasStarted = false

  /** Now, or the latest finish when that lies later. */
  val maxTime: Long
    get() = max(clock(), myElements.maxOfOrNull { it.finishTime ?: it.startTime } ?: startTime)

  /** The whole seconds the axis needs to reach [maxTime]. */
  val secondsCount: Int
    get() = max(0, ceil((maxTime - startTime) / 1000.0).toInt())

  fun finishTimeOrNow(element: TimelineElement): Long = element.finishTime ?: clock()

  fun addElement(element: TimelineElement) {
    noteTime(element.startTime)
    myElements.add(element)
    fireUpdate()
  }

  /** Ends [element] at [time]. */
  fun finish(element: TimelineElement, time: Long = clock()) {
    element.finishTime = time
    fireUpdate()
  }

  fun addDebugSessionEvent(event: DebugSessionEvent) {
    noteTime(event.time)
    myDebugSessionEvents.add(event)
    fireUpdate()
  }

  /** [listener] is called after each change of the model. */
  fun addUpdateListener(listener: () -> Unit) {
    myUpdateListeners.add(listener)
  }

  private fun noteTime(time: Long) {
    synchronized(this) {
      if (!hasStarted || time < startTime) {
        startTime = time
        hasStarted = true
      }
    }
  }

  private fun fireUpdate() {
    myUpdateListeners.forEach { it() }
  }
}
