/*
 * Checks that a parser failure describes itself as its message, a newline and the deepest cause's
 * message, skipping the "wrapper" layer. Without a cause, only the message is given.
 */
package com.jetbrains.cidr.cpp.project.command

import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult.CPPCommandParserFailure
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CPPCommandParserResultTest {
  @Test
  fun `a failure describes itself with the root cause's message`() {
    val cause = RuntimeException("wrapper", IllegalArgumentException("bad flag"))
    assertEquals("Failed:\nbad flag", CPPCommandParserFailure("Failed", cause).getDescription())
    assertEquals("Failed", CPPCommandParserFailure("Failed").getDescription())
  }
}
