/*
 * Wraps LLFrame values in CidrFrameInfo to check two things. Equality goes by function name when a
 * frame has one and by program counter otherwise. The presentation crops a long name for the table
 * but keeps the full text in the model.
 */
package com.jetbrains.cidr.execution.debugger.parallelStacks

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.parallelStacks.FrameTableModel
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.memory.Address
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class CidrFrameInfoTest {
  private val stack = object : XExecutionStack("main") {
    override fun getTopFrame(): XStackFrame? = null
  }

  /**
   * The frames differ only in function name, program counter and inlined flag, so equality is
   * decided by those alone.
   */
  private fun info(function: String?, pc: Long, inlined: Boolean = false) =
    CidrFrameInfo(object : XStackFrame() {}, stack, false,
                  LLFrame(0, function, null, null, -1, Address.fromUnsignedLong(pc), null, false, inlined, null))

  @Test
  fun framesMatchByFunctionWhenTheyHaveSymbolsElseByProgramCounter() {
    // Same function at different counters: equal.
    assertEquals(info("foo", 0x10), info("foo", 0x20))
    // A named frame does not equal an unnamed one at the same counter.
    assertNotEquals(info("foo", 0x10), info(null, 0x10))
    // Without a function name, only the counter decides.
    assertEquals(info(null, 0x10), info(null, 0x10))
    assertNotEquals(info(null, 0x10), info(null, 0x20))
  }

  @Test
  fun longNamesAreCroppedAndKeepTheirFullText() {
    val texts = mutableListOf<String>()
    val container = object : ColoredTextContainer {
      override fun append(fragment: String, attributes: SimpleTextAttributes) {
        texts += fragment
      }
    }
    val model = FrameTableModel(10)
    // With a width of 10 the name is cut to 'a_...', and the inlined flag adds an 'inlined '
    // fragment before it.
    info("a_rather_long_function", 0x10, inlined = true).customizePresentation(container, model, 3)
    assertEquals(listOf("inlined ", "a_..."), texts)
    // The model keeps the uncut fragments for row 3.
    assertEquals(listOf("inlined ", "a_rather_long_function"), model.getRowFullContent(3)?.map { it.first })
  }
}
