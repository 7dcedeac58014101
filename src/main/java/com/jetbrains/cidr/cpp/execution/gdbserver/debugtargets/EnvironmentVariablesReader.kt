/*
 * Exposes an environment-variables text field with browse button as a plain function that returns
 * the field's current data when invoked.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton

private object EnvironmentVariablesReader : Function1<EnvironmentVariablesTextFieldWithBrowseButton, EnvironmentVariablesData> {

  override fun invoke(that: EnvironmentVariablesTextFieldWithBrowseButton): EnvironmentVariablesData {
    return that.data
  }
}
