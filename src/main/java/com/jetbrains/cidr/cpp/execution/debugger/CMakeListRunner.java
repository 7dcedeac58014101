/*
 * Runs a CMakeListRunConfiguration under the Run or Debug executor. The configuration's
 * CMakeRunProfileState starts the process. A state without a debug port is shown as a plain
 * console tab. A state with a port gets an XDebugger session whose CMakeDebugProcess connects to
 * CMake's debug server, using the port, token and token file that the configuration made.
 */
package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a CMakeListRunConfiguration: a run starts the configure step, a debug run starts it with the
 * debug server and a debug session whose CMakeDebugProcess connects to it.
 */
public class CMakeListRunner extends GenericProgramRunner<RunnerSettings> {
  @Override
  public @NotNull String getRunnerId() {
    // The platform uses this id to tell runners apart and to store their settings.
    return "CMakeListRunner";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    return (DefaultRunExecutor.EXECUTOR_ID.equals(executorId) || DefaultDebugExecutor.EXECUTOR_ID.equals(executorId))
           && profile instanceof CMakeListRunConfiguration;
  }

  @Override
  protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
    throws ExecutionException {
    // The cast holds because canRun accepts only CMakeListRunConfiguration, and its getState
    // returns a CMakeRunProfileState on every path.
    CMakeRunProfileState cmakeState = (CMakeRunProfileState)state;
    ExecutionResult result = cmakeState.execute(environment.getExecutor(), this);
    // When execute yields no result, nothing is shown and no session starts.
    if (result == null) return null;
    // Under the Run executor the configuration passes a null port, so this branch covers plain
    // runs; the tab takes the configuration's name as its title.
    if (cmakeState.getDebugPort() == null) {
      return new RunContentDescriptor(result.getExecutionConsole(), result.getProcessHandler(),
                                      result.getExecutionConsole().getComponent(), environment.getRunProfile().getName());
    }
    return XDebuggerManager.getInstance(environment.getProject()).startSession(environment, new XDebugProcessStarter() {
      @Override
      public @NotNull XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
        // The process is made and connected inside start, which startSession calls; connect gets
        // the same port, token and token file that getState wrote.
        CMakeDebugProcess process = new CMakeDebugProcess(result, session);
        process.connect(cmakeState.getDebugPort(), cmakeState.getDebugToken(), cmakeState.getDebugTokenFile());
        return process;
      }
    }).getRunContentDescriptor();
  }
}
