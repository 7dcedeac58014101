/*
 * Adapts the shared validatePort helper to the validator function shape by capturing the console
 * checkbox cell and the allowed port range.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.layout.ValidationInfoBuilder
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.ConsoleRowBuilder.Companion.validatePort
import kotlin.ranges.IntRange

/**
 * The checkbox cell is held directly rather than through a reference, so it must already exist
 * when this validator is constructed.
 */
class ValidateTargetPort(
  private val consoleEnabled: Cell<JBCheckBox>,
  private val acceptableIpPortRange: IntRange
) : ((ValidationInfoBuilder, JBTextField) -> ValidationInfo?) {

  override fun invoke(
    builder: ValidationInfoBuilder,
    field: JBTextField
  ): ValidationInfo? = validatePort(consoleEnabled, acceptableIpPortRange, field)
}
