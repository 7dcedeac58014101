/*
 * Checks how ClangCommand parses its params text into JSON.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.google.gson.JsonParseException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ClangCommandTest {
  @Test
  fun parsesParamsAsJson() {
    // The params form a JSON object whose fields read back with their types.
    val params = ClangCommand(method = "workspace/executeCommand", params = "{\"command\": \"dump\", \"n\": 2}").parseParams()
    assertEquals("dump", params!!.asJsonObject["command"].asString)
    assertEquals(2, params.asJsonObject["n"].asInt)
  }

  @Test
  fun emptyParamsGiveNoneAndMalformedThrows() {
    // A command without params gives null.
    assertNull(ClangCommand(request = false).parseParams())
    // Truncated JSON throws instead of returning null.
    assertThrows<JsonParseException> { ClangCommand(params = "{\"a\": ").parseParams() }
  }
}
