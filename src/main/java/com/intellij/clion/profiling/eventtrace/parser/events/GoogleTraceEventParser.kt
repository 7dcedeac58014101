package com.intellij.clion.profiling.eventtrace.parser.events

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Reads the Trace Event Format of Chrome's tracing (what CMake writes with --profiling-format=google-trace): an array of
 * events, or an object holding it as "traceEvents". Complete events ("X") carry their duration; begin ("B") and end ("E")
 * events of a thread pair up like brackets; "thread_name" metadata names a thread. Times are in microseconds.
 */
class GoogleTraceEventParser(filesCount: Int) : JSONTraceEventParser(filesCount) {
  override fun readEvents(json: JsonElement): List<TraceEvent> {
    val array = if (json.isJsonObject) json.asJsonObject.getAsJsonArray("traceEvents") ?: return emptyList() else json.asJsonArray
    val objects = array.filter { it.isJsonObject }.map { it.asJsonObject }
    val threadNames = objects
      .filter { it.string("ph") == "M" && it.string("name") == "thread_name" }
      .associate { threadKey(it) to (it.getAsJsonObject("args")?.string("name") ?: threadKey(it)) }
    val events = mutableListOf<TraceEvent>()
    val open = mutableMapOf<String, ArrayDeque<JsonObject>>()
    for (event in objects) {
      val key = threadKey(event)
      val thread = threadNames[key] ?: key
      val start = event.time("ts") ?: continue
      when (event.string("ph")) {
        "X" -> events += TraceEvent(event.string("name") ?: "", start, start + (event.time("dur") ?: 0), thread)
        "B" -> open.getOrPut(key) { ArrayDeque() }.addLast(event)
        "E" -> {
          val begin = open[key]?.removeLastOrNull() ?: continue
          events += TraceEvent(begin.string("name") ?: event.string("name") ?: "", begin.time("ts")!!, start, thread)
        }
      }
    }
    return events
  }

  private fun threadKey(event: JsonObject): String = "${event.string("pid") ?: ""}:${event.string("tid") ?: ""}"

  private fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

  private fun JsonObject.time(name: String): Long? = get(name)?.takeIf { it.isJsonPrimitive }?.asDouble?.toLong()
}
