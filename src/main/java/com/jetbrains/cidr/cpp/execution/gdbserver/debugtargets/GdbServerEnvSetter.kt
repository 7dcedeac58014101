/*
 * Stateless singleton setter that writes environment-variable data into the given environment
 * field, used where a two-argument setter is required.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton

object GdbServerEnvSetter: ((EnvironmentVariablesTextFieldWithBrowseButton, EnvironmentVariablesData) -> Unit) {
  override fun invoke(envField: EnvironmentVariablesTextFieldWithBrowseButton, data: EnvironmentVariablesData) {
    envField.data = data
  }
}
