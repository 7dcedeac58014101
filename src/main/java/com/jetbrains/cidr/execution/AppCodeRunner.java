package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the runners of Xcode run configurations: a run on a device or under the debugger starts
 * a debug session of the launcher's debug process, any other run starts the state's process.
 */
public abstract class AppCodeRunner extends CidrRunner {
  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    return profile instanceof AppCodeRunConfiguration && super.canRun(executorId, profile);
  }

  @Override
  protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
    throws ExecutionException {
    boolean isDevice = AppCodeExecutionTarget.getDestinationSafe(environment.getExecutionTarget()).isDevice();
    return startSession((CidrCommandLineState)state, environment, isDevice);
  }

  /** Starts the run; by default the state's own process. */
  @Nullable
  protected RunContentDescriptor startSession(CidrCommandLineState state, ExecutionEnvironment env, boolean isDevice)
    throws ExecutionException {
    return super.doExecute(state, env);
  }

  /** Starts a debug session of the launcher's debug process; muted, its breakpoints don't stop the program. */
  @NotNull
  protected XDebugSession startDebugSession(@NotNull CidrCommandLineState state, @NotNull ExecutionEnvironment env, boolean muteBreakpoints)
    throws ExecutionException {
    XDebugSession session = XDebuggerManager.getInstance(env.getProject()).startSession(env, new XDebugProcessStarter() {
      @Override
      public @NotNull XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
        return state.getLauncher().createDebugProcess(state, session);
      }
    });
    if (muteBreakpoints) session.setBreakpointsMuted(true);
    return session;
  }
}
