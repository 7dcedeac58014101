// Stand-in for the host platform's EditConfigurationsDialog: the dialog that edits run configurations (not shown here).
package com.intellij.execution.impl;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class EditConfigurationsDialog {
  private final Project project;

  public EditConfigurationsDialog(@NotNull Project project) {
    this.project = project;
  }

  public @NotNull Project getProject() {
    return project;
  }

  public void show() {
  }
}
