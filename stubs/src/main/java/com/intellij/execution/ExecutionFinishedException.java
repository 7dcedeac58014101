// Stand-in for the host platform's ExecutionFinishedException: an execution error raised because the process has already ended.
package com.intellij.execution;

public class ExecutionFinishedException extends ExecutionException {
  public ExecutionFinishedException() {
    super("Execution finished");
  }

  public ExecutionFinishedException(Throwable cause) {
    super("Execution finished", cause);
  }
}
