package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ClangCommandTest {
  @Test
  fun `params parse to JSON and empty params give no body`() {
    val command = ClangCommand(method = "textDocument/hover", params = """{"line": 3, "uri": "file:///a.cpp"}""")
    val json = command.parseParams()!!.asJsonObject
    assertEquals(3, json["line"].asInt)
    assertEquals("file:///a.cpp", json["uri"].asString)
    assertNull(ClangCommand(method = "shutdown").parseParams())
  }
}
