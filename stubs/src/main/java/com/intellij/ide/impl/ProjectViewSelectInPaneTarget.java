// Stand-in for the host platform's ProjectViewSelectInPaneTarget: selects the edited element in one project view pane.
package com.intellij.ide.impl;

import com.intellij.ide.SelectInTarget;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ProjectViewSelectInPaneTarget implements SelectInTarget {
  private final AbstractProjectViewPane myPane;

  public ProjectViewSelectInPaneTarget(@NotNull Project project, @NotNull AbstractProjectViewPane pane, boolean alwaysSelectable) {
    myPane = pane;
  }

  @Override
  public String toString() {
    return myPane.getTitle();
  }
}
