// Stand-in for the host platform's ProjectTaskList: several project tasks run as one.
package com.intellij.task;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class ProjectTaskList extends ArrayList<ProjectTask> implements ProjectTask {
  @Override
  public @NotNull String getPresentableName() {
    return "Task list: " + this;
  }
}
