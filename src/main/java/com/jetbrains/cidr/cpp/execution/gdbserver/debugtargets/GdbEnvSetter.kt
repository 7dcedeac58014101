/*
 * Stateless singleton setter that stores environment-variable data into an environment-variables
 * field wherever a two-argument setter function is expected.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton

object GdbEnvSetter : ((EnvironmentVariablesTextFieldWithBrowseButton, EnvironmentVariablesData) -> Unit) {
  override fun invoke(field: EnvironmentVariablesTextFieldWithBrowseButton, data: EnvironmentVariablesData) {
    field.data = data
  }
}
