/*
 * Records begin and end trace events in memory, each stamped with the calling thread's name and a
 * microsecond timestamp, and writes them out as Chrome trace event JSON. Every read or change of
 * the shared list is synchronized on the list itself, so threads recording events and a concurrent
 * write never interleave. Writing drains the list, so each dump holds only the events recorded
 * since the previous one.
 */
package com.jetbrains.cidr.lang.util.events.impl

import com.jetbrains.cidr.lang.util.events.CidrEventTracer
import java.io.Writer

internal class ArrayListBackedEventTracer : CidrEventTracer {
  val events: MutableList<Event> = ArrayList()

  override fun begin(eventCategory: String, eventName: String, details: Any?) {
    synchronized(events) {
      events.add(BeginEvent(currentThreadName(), currentTimeMks(), eventCategory, eventName, details))
    }
  }

  override fun end() {
    synchronized(events) {
      events.add(EndEvent(currentThreadName(), currentTimeMks()))
    }
  }

  override fun write(out: Writer) {
    synchronized(events) {
      // events are written as a JSON array of Chrome trace event objects
      out.write("[\n")
      for (e in events) {
        out.write("{")
        when (e) {
          is BeginEvent -> {
            out.write("\"name\": \"${jsonEscape(e.eventName)}\", \"cat\": \"${jsonEscape(e.eventCategory)}\", \"ph\": \"B\", \"pid\": 0, \"tid\": \"${jsonEscape(e.threadName)}\", \"ts\": ${e.time}, \"args\": {\"details\": \"${jsonEscape(e.details)}\"} ")
          }
          is EndEvent -> {
            out.write("\"ph\": \"E\", \"pid\": 0, \"tid\": \"${jsonEscape(e.threadName)}\", \"ts\": ${e.time}")
          }
        }
        out.write("},\n")
      }
      events.clear()
    }
  }

  /**
   * Converts nanoseconds to whole microseconds for the "ts" field, e.g. 1_234_567_890 ns becomes
   * 1_234_567; only differences between values matter, since nanoTime has an arbitrary origin.
   */
  private fun currentTimeMks() = System.nanoTime() / 1000

  private fun currentThreadName() = Thread.currentThread().name

  private fun jsonEscape(value: Any?): String {
    val sb = StringBuilder()
    for (c in value.toString()) {
      when (c) {
        '"' -> sb.append("\\\"")
        '\\' -> sb.append("\\\\")
        '\n' -> sb.append("\\n")
        '\r' -> sb.append("\\r")
        '\t' -> sb.append("\\t")
        else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
      }
    }
    return sb.toString()
  }
}
