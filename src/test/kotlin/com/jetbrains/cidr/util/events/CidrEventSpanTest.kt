/*
 * Checks that CidrEventSpan is recorded only while tracing is on. The CidrStartTracing and
 * CidrStopTracing actions switch tracing on and off, and CidrEventTracer writes what it collected
 * as JSON text.
 */
package com.jetbrains.cidr.util.events

import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.jetbrains.cidr.lang.util.events.CidrEventTracer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.StringWriter

class CidrEventSpanTest {
  /**
   * Writes the tracer's current contents into a StringWriter and returns them as text.
   */
  private fun dump() = StringWriter().also { CidrEventTracer.getInstance().write(it) }.toString()

  @Test
  fun `the spans opened while tracing are in the dump`() {
    startApplication(emptyList())
    performAction("CidrStartTracing", null, null)
    // use closes the span as soon as the block ends, so the dump must hold a begin event ("ph":
    // "B") carrying the details and a matching end event ("ph": "E").
    CidrEventSpan("debug", "evaluate", "x + 1").use { }
    val dump = dump()
    assertTrue(dump.contains("{\"name\": \"evaluate\", \"cat\": \"debug\", \"ph\": \"B\"") && dump.contains("\"details\": \"x + 1\""), dump)
    assertTrue(dump.contains("\"ph\": \"E\""), dump)

    performAction("CidrStopTracing", null, null)
    CidrEventSpan("debug", "stepOver", null).use { }
    // Once tracing has stopped, a new span adds nothing, and the dump is empty.
    assertEquals("", dump())
  }
}
