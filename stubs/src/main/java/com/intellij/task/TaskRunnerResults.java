// Stand-in for the host platform's TaskRunnerResults: the three plain results of a task run.
package com.intellij.task;

public final class TaskRunnerResults {
  public static final ProjectTaskRunner.Result SUCCESS = new Plain(false, false);
  public static final ProjectTaskRunner.Result FAILURE = new Plain(false, true);
  public static final ProjectTaskRunner.Result ABORTED = new Plain(true, false);

  private TaskRunnerResults() {
  }

  private record Plain(boolean isAborted, boolean hasErrors) implements ProjectTaskRunner.Result {
  }
}
