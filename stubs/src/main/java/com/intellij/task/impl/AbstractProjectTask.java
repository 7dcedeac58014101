// Stand-in for the host platform's AbstractProjectTask: a project task with its dependencies.
package com.intellij.task.impl;

import com.intellij.task.ProjectTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractProjectTask implements ProjectTask {
  private final List<ProjectTask> myDependencies = new ArrayList<>();

  public Collection<ProjectTask> getDependsOn() {
    return myDependencies;
  }

  public void addDependency(ProjectTask projectTask) {
    myDependencies.add(projectTask);
  }

  @Override
  public String toString() {
    return getPresentableName();
  }
}
