/*
 * Checks that the LLDB error beautifier rewrites raw evaluation and load-value messages into
 * readable text, and that a message it does not recognise comes back unchanged.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LLDBErrorBeautifierTest {
  private val beautifier = LLDBErrorBeautifier()

  @Test
  fun evaluationErrorsAreReplacedByTheFirstMatchingPattern() {
    // The variable name is taken from the raw text, so 'count' reappears quoted in the readable
    // message.
    assertEquals("Variable 'count' is not available, possibly due to compiler optimizations",
                 beautifier.patchEvaluateMessage("error: Couldn't materialize: couldn't get the value of variable count: variable not available"))
    // The trailing newline does not stop the match, and both the member and the type name appear
    // in the result.
    assertEquals("Identifier 'size' is not available in 'Foo', possibly due to compiler optimizations",
                 beautifier.patchEvaluateMessage("error: no member named 'size' in 'Foo'\n"))
    // Anchored at the end: extra text after the identifier keeps the message as it was.
    val unmatched = "error: use of undeclared identifier 'x' and more"
    assertEquals(unmatched, beautifier.patchEvaluateMessage(unmatched))
  }

  @Test
  fun loadValueMessageIsReplacedOnlyOnExactMatch() {
    assertEquals("Variable is not available", beautifier.patchLoadValueMessage("variable not available"))
    // Extra words after the known text mean there is no exact match, so the input comes back as it
    // was.
    assertEquals("variable not available here", beautifier.patchLoadValueMessage("variable not available here"))
  }
}
