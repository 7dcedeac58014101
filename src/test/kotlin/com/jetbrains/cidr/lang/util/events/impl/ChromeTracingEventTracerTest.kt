/*
 * Checks that the tracer records begin/end pairs only between startTracing and stopTracing. It
 * writes them as a Chrome trace JSON array, with the details string placed under args.
 */
package com.jetbrains.cidr.lang.util.events.impl

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.StringWriter

class ChromeTracingEventTracerTest {
  /**
   * Writes the tracer's current buffer into a string; each such write also empties the buffer.
   */
  private fun dump(tracer: ChromeTracingEventTracer) = StringWriter().also { tracer.write(it) }.toString()

  @Test
  fun writesBeginEndPairsOnlyWhileTracing() {
    val tracer = ChromeTracingEventTracer()
    tracer.begin("clangd", "reparse", "a.cpp")
    tracer.end()
    // Before startTracing nothing is recorded, so the dump is an empty string, not even the
    // opening bracket.
    assertEquals("", dump(tracer))

    tracer.startTracing()
    tracer.begin("clangd", "reparse", "a.cpp")
    tracer.end()
    val json = dump(tracer)
    assertTrue(json.startsWith("[\n{\"name\": \"reparse\", \"cat\": \"clangd\", \"ph\": \"B\""), json)
    assertTrue(json.contains("\"args\": {\"details\": \"a.cpp\"}"), json)
    assertTrue(json.contains("{\"ph\": \"E\", \"pid\": 0"), json)
    // a dump drains the buffer
    assertEquals("[\n", dump(tracer))

    tracer.stopTracing()
    tracer.begin("clangd", "open", null)
    // After stopTracing a dump is empty again, unlike the "[\n" written while tracing was on.
    assertEquals("", dump(tracer))
  }
}
