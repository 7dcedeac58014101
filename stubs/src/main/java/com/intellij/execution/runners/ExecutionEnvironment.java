// Stand-in for the host platform's ExecutionEnvironment: what a run is started with.
package com.intellij.execution.runners;

public class ExecutionEnvironment {
  private com.intellij.openapi.project.Project project;

  public ExecutionEnvironment() {
  }

  public ExecutionEnvironment(com.intellij.openapi.project.Project project) {
    this.project = project;
  }

  public com.intellij.openapi.project.Project getProject() {
    return project;
  }
}
