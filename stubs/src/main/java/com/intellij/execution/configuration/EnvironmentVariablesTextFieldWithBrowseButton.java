// Stand-in for the host platform's EnvironmentVariablesTextFieldWithBrowseButton: a browse field that
// keeps the environment data it is given (no editor dialog here).
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import org.jetbrains.annotations.NotNull;

public class EnvironmentVariablesTextFieldWithBrowseButton extends TextFieldWithBrowseButton {
  private @NotNull EnvironmentVariablesData myData = EnvironmentVariablesData.DEFAULT;

  public @NotNull EnvironmentVariablesData getData() {
    return myData;
  }

  public void setData(@NotNull EnvironmentVariablesData data) {
    myData = data;
  }

  public EnvironmentVariablesTextFieldWithBrowseButton() {
  }

  public EnvironmentVariablesTextFieldWithBrowseButton(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
  }
}
