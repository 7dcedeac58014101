package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the process of a run for a {@link CidrCommandLineState}.
 */
public abstract class CidrLauncher {
  public abstract @NotNull Project getProject();

  protected abstract ProcessHandler createProcess(@NotNull CommandLineState state) throws ExecutionException;

  public @NotNull ProcessHandler startProcess(@NotNull CommandLineState state) throws ExecutionException {
    return createProcess(state);
  }

  /**
   * Whether ending the run detaches from its process instead of ending it; kept on the process handler.
   */
  public static final Key<Boolean> DETACH_IS_DEFAULT = Key.create("CidrLauncher.DETACH_IS_DEFAULT");

  /**
   * Starts the program under the debugger for a debug session.
   */
  public abstract @NotNull XDebugProcess createDebugProcess(@NotNull CommandLineState state, @NotNull XDebugSession session)
    throws ExecutionException;

  /**
   * Starts the debug process of a debug session: creates it; launchers that start more beside it (a server) add that.
   */
  public @NotNull XDebugProcess startDebugProcess(@NotNull CommandLineState state, @NotNull XDebugSession session)
    throws ExecutionException {
    XDebugProcess process = createDebugProcess(state, session);
    // the launcher's actions for this run go on the session's tool bar, beside the debug process's own
    ExecutionConsole console = process.createConsole();
    ProcessHandler handler = process.getProcessHandler();
    if (process instanceof CidrDebugProcess cidrProcess && console != null && handler != null) {
      List<AnAction> actions = new ArrayList<>();
      collectAdditionalActions(state, handler, console, actions);
      cidrProcess.addToolbarActions(actions);
    }
    return process;
  }

  /**
   * Sets up the handler of a started process: whether ending the run detaches from it, and whether its exit code is
   * reported when it ends.
   */
  protected static void configProcessHandler(@NotNull ProcessHandler handler, boolean isDetachDefault, boolean reportExitCode, @NotNull Project project) {
    handler.putUserData(DETACH_IS_DEFAULT, isDetachDefault);
    if (reportExitCode) {
      ProcessTerminatedListener.attach(handler);
    }
  }

  /**
   * Adds the actions of this launcher to the run's tool bar (none by default).
   */
  protected void collectAdditionalActions(@NotNull CommandLineState state, @NotNull ProcessHandler processHandler,
                                          @NotNull ExecutionConsole console, @NotNull List<? super AnAction> actions)
    throws ExecutionException {
  }
}
