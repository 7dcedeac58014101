/*
 * Checks two validators of the debug target form. The remote arguments validator and the
 * connection script validator each read a radio button cell that marks the custom script mode.
 * Text made only of whitespace counts as empty. When a validator reports an error, the error
 * leaves OK enabled.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.layout.ValidationInfoBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.jvm.internal.Ref

/** The remote arguments and the connection script are each required only in their own connection mode. */
class DebugTargetValidatorsTest {
  /**
   * Wraps a radio button cell, selected or not, in the Ref holder the validators take. It stands
   * for the custom script choice.
   */
  private fun customScript(selected: Boolean) = Ref.ObjectRef<Cell<JBRadioButton>>().apply {
    element = Cell(JBRadioButton("custom", selected), DialogPanel())
  }

  @Test
  fun remoteArgumentsRequiredUnlessCustomScript() {
    val field = JBTextField()
    // Two spaces count as empty, so blanks alone do not satisfy the check.
    field.text = "  "
    val builder = ValidationInfoBuilder(field)

    val error = ValidateRemoteArgs(customScript(false))(builder, field)!!
    assertEquals("The remote arguments are empty", error.message)
    // okEnabled is true, so the error does not disable the dialog's OK button.
    assertTrue(error.okEnabled)
    // With the custom script chosen, the same blank arguments are accepted.
    assertNull(ValidateRemoteArgs(customScript(true))(builder, field))

    field.text = "localhost:1234"
    assertNull(ValidateRemoteArgs(customScript(false))(builder, field))
  }

  @Test
  fun connectionScriptRequiredOnlyForCustomScript() {
    // A newline followed by a space is blank, so it counts as an empty script.
    val area = JBTextArea("\n ")
    val builder = ValidationInfoBuilder(area)

    // Outside custom script mode, a blank script passes, because the script is not used there.
    assertNull(ValidateConnectionScript(customScript(false))(builder, area))
    val error = ValidateConnectionScript(customScript(true))(builder, area)!!
    assertEquals("The connection script is empty", error.message)
    assertTrue(error.okEnabled)

    area.text = "target remote :1234"
    assertNull(ValidateConnectionScript(customScript(true))(builder, area))
  }
}
