// Stand-in for the host platform's TestConsoleProperties: the settings of a test run's console.
package com.intellij.execution.testframework;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class TestConsoleProperties {
  private final Project myProject;
  private final String myTestFrameworkName;

  protected TestConsoleProperties(@NotNull Project project, @NotNull String testFrameworkName) {
    myProject = project;
    myTestFrameworkName = testFrameworkName;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull String getTestFrameworkName() {
    return myTestFrameworkName;
  }
}
