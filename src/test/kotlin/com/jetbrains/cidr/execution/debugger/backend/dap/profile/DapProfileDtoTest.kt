/*
 * Checks the conversion between a DAP profile state and its stored DTO. Arguments are split into a
 * list, launch JSON objects are parsed, other parameter text is kept as strings, and the port is
 * held as a number and comes back as text. It also checks that addMacroQuotes rewrites only JSON
 * objects.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DapProfileDtoTest {
  @Test
  fun `profile state converts to its stored form and back`() {
    val state = DapDebugProfileState().apply {
      debuggerExecutable = "/usr/bin/dap"
      debuggerArguments = "--port 1 -v"
      launchParameters = """{"program": "a.out"}"""
      attachParameters = "[1, 2]"
      communication = CommunicationKind.TCP
      port = "4711"
    }
    val dto = state.toDto()
    assertEquals(listOf("--port", "1", "-v"), dto.debuggerArguments)
    assertEquals(JsonPrimitive("a.out"), (dto.launch as DapParameters.JsonValue).value["program"])
    // An array is valid JSON but not an object, so it stays text.
    assertEquals(DapParameters.StringValue("[1, 2]"), dto.attach)
    assertEquals(4711, dto.port)

    val back = dto.fromDto()
    assertEquals("/usr/bin/dap", back.debuggerExecutable)
    // A field that was never set comes back null.
    assertNull(back.debuggerWorkingDir)
    assertEquals("[1, 2]", back.attachParameters)
    assertEquals(CommunicationKind.TCP, back.communication)
    assertEquals("4711", back.port)
  }

  @Test
  fun `stored parameters are re-encoded only when they are an object`() {
    assertNull(addMacroQuotes(null))
    assertEquals("not json", addMacroQuotes("not json"))
    assertEquals("[1]", addMacroQuotes("[1]"))
    // Only the object is re-encoded, here with a space after the colon.
    assertTrue(addMacroQuotes("""{"a":1}""")!!.contains("\"a\": 1"))
  }
}
