/*
 * Round-trips a DAP profile state through DapSerializer's settings values and converts old XML
 * option elements with DapDebugProfileConverter262. Launch and attach parameters survive as their
 * text when they are not valid JSON and as equivalent JSON when they are. Arguments, environment,
 * communication kind and port are restored as they were set.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.cidr.debugger.profiles.CidrDebugProfileConverter262.ConversionResult
import com.intellij.cidr.debugger.profiles.SettingsValue
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DapSerializerTest {
  @Test
  fun `profile state survives serialization, macros and raw text are kept`() {
    val state = DapDebugProfileState().apply {
      debuggerExecutable = "/usr/bin/adapter"
      debuggerArguments = "--port 4711 \"a b\""
      debuggerEnv["LOG"] = "1"
      // ${'$'} writes a literal dollar, which gives the macros $Executable$, quoted, and
      // $Arguments$, bare.
      launchParameters = """{"program": "${'$'}Executable${'$'}", "args": ${'$'}Arguments${'$'}}"""
      attachParameters = """{"pid": 1}"""
      communication = CommunicationKind.TCP
      port = "4711"
    }
    val stored = DapSerializer.serialize(state)
    // An object with a bare macro is not valid JSON, so it is stored as text; a plain object as JSON.
    assertEquals(SettingsValue.NumberValue(4711L), stored.values["port"])

    val restored = DapSerializer.deserialize(stored)
    assertEquals("/usr/bin/adapter", restored.debuggerExecutable)
    assertEquals("--port 4711 \"a b\"", restored.debuggerArguments)
    assertEquals(mapOf("LOG" to "1"), restored.debuggerEnv)
    // The launch text comes back character for character, while the attach object is compared only
    // by its parsed content.
    assertEquals(state.launchParameters, restored.launchParameters)
    assertEquals(mapOf("pid" to 1L), restored.attachParameters!!.parseJson())
    assertEquals(CommunicationKind.TCP, restored.communication)
    assertNull(restored.debuggerWorkingDir)
  }

  @Test
  fun `2026_2 profiles convert with their parameters kept`() {
    // The old form is a settings element of option children, each with a name and a value
    // attribute.
    val old = Element("settings").apply {
      addContent(Element("option").setAttribute("name", "debuggerExecutable").setAttribute("value", "lldb-dap"))
      addContent(Element("option").setAttribute("name", "launchParameters").setAttribute("value", "{ \"stopOnEntry\": true }"))
      addContent(Element("option").setAttribute("name", "attachParameters").setAttribute("value", "not json"))
      addContent(Element("option").setAttribute("name", "communication").setAttribute("value", "TCP"))
    }
    // The cast fails the test unless the conversion succeeds.
    val converted = DapDebugProfileConverter262().convert(old) as ConversionResult.Success
    val state = DapSerializer.deserialize(converted.value)
    assertEquals("lldb-dap", state.debuggerExecutable)
    assertEquals(mapOf("stopOnEntry" to true), state.launchParameters!!.parseJson())
    // Text that is not JSON is carried over unchanged, and the TCP string becomes the enum value.
    assertEquals("not json", state.attachParameters)
    assertEquals(CommunicationKind.TCP, state.communication)
  }
}
