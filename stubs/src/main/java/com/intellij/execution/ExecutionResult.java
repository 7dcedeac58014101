// Stand-in for the host platform's ExecutionResult: the console and process a started run has.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

public interface ExecutionResult {
  ExecutionConsole getExecutionConsole();

  ProcessHandler getProcessHandler();
}
