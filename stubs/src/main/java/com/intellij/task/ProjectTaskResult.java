// Stand-in for the host platform's ProjectTaskResult: the old result of a project task run (aborted flag, error and warning counts).
package com.intellij.task;

public class ProjectTaskResult {
  private final boolean aborted;
  private final int errors;
  private final int warnings;

  public ProjectTaskResult(boolean aborted, int errors, int warnings) {
    this.aborted = aborted;
    this.errors = errors;
    this.warnings = warnings;
  }

  public boolean isAborted() {
    return aborted;
  }

  public int getErrors() {
    return errors;
  }

  public int getWarnings() {
    return warnings;
  }
}
