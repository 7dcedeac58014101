/*
 * Checks that takeAddress and dereference put & or * in front of an expression and wrap it in
 * parentheses when it holds a binary operator.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressInputComponent.Companion.dereference
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressInputComponent.Companion.takeAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GotoAddressInputComponentTest {
  @Test
  fun `the address and the pointee of an expression are parenthesized only where an operator needs it`() {
    // Member access needs no parentheses under &.
    assertEquals("&p->next", XExpressionImpl.fromText("p->next").takeAddress().expression)
    assertEquals("&(a + 1)", XExpressionImpl.fromText("a + 1").takeAddress().expression)
    // The surrounding spaces are trimmed before the * is added.
    assertEquals("*(buf + 4)", XExpressionImpl.fromText(" buf + 4 ").dereference().expression)
  }
}
