// Stand-in for the host platform's DefaultExecutionResult: keeps the console and process of a run.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

public class DefaultExecutionResult implements ExecutionResult {
  private final ExecutionConsole console;
  private final ProcessHandler processHandler;

  public DefaultExecutionResult(ExecutionConsole console, ProcessHandler processHandler) {
    this.console = console;
    this.processHandler = processHandler;
  }

  @Override
  public ExecutionConsole getExecutionConsole() {
    return console;
  }

  @Override
  public ProcessHandler getProcessHandler() {
    return processHandler;
  }

  private com.intellij.openapi.actionSystem.AnAction[] restartActions = com.intellij.openapi.actionSystem.AnAction.EMPTY_ARRAY;

  /** The actions that start the run again in some form, shown beside the console. */
  public void setRestartActions(com.intellij.openapi.actionSystem.AnAction... actions) {
    restartActions = actions;
  }

  public com.intellij.openapi.actionSystem.AnAction[] getRestartActions() {
    return restartActions;
  }
}
