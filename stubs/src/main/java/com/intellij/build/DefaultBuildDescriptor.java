// Stand-in for the host platform's DefaultBuildDescriptor: keeps the id, title, working directory and start time it is given.
package com.intellij.build;

import org.jetbrains.annotations.NotNull;

public class DefaultBuildDescriptor implements BuildDescriptor {
  private final Object myId;
  private final String myTitle;
  private final String myWorkingDir;
  private final long myStartTime;

  public DefaultBuildDescriptor(@NotNull Object id, @NotNull String title, @NotNull String workingDir, long startTime) {
    myId = id;
    myTitle = title;
    myWorkingDir = workingDir;
    myStartTime = startTime;
  }

  @Override
  public @NotNull Object getId() {
    return myId;
  }

  @Override
  public @NotNull String getTitle() {
    return myTitle;
  }

  @Override
  public @NotNull String getWorkingDir() {
    return myWorkingDir;
  }

  @Override
  public long getStartTime() {
    return myStartTime;
  }

  private final java.util.List<com.intellij.execution.filters.Filter> myExecutionFilters = new java.util.ArrayList<>();
  private final java.util.List<com.intellij.openapi.actionSystem.AnAction> myRestartActions = new java.util.ArrayList<>();

  public @NotNull DefaultBuildDescriptor withExecutionFilter(@NotNull com.intellij.execution.filters.Filter filter) {
    myExecutionFilters.add(filter);
    return this;
  }

  public @NotNull DefaultBuildDescriptor withRestartAction(@NotNull com.intellij.openapi.actionSystem.AnAction action) {
    myRestartActions.add(action);
    return this;
  }

  public @NotNull java.util.List<com.intellij.execution.filters.Filter> getExecutionFilters() {
    return myExecutionFilters;
  }

  public @NotNull java.util.List<com.intellij.openapi.actionSystem.AnAction> getRestartActions() {
    return myRestartActions;
  }
}
