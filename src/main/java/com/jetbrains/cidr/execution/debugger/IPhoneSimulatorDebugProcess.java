/*
 * Couples a simulator process handler with the debugger's own process handler. A subclass supplies
 * the simulator handler, and the constructor wires listeners in both directions. doLoadTarget
 * starts the simulator handler and attaches the driver to its pid. Simulator output is copied into
 * the debugger's handler. Termination of either side ends the other side the same way: destroying
 * one destroys the other, and any other ending detaches it. When the base class gives no process
 * handler, no mirroring is set up.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.ConsoleFilterProvider;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.execution.AppleSimpleSimulatorProcessHandler;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;

import org.jetbrains.annotations.NotNull;

/**
 * Debugs an app that a simulator process handler runs: LLDB attaches to the app's process once the
 * simulator has started it. Output, destroy and detach are mirrored between that handler and the
 * debugger's own one.
 */
public abstract class IPhoneSimulatorDebugProcess extends CidrDebugProcess {
  /**
   * Created in the constructor through the abstract factory, so it exists before doLoadTarget
   * runs.
   */
  @NotNull protected final AppleSimpleSimulatorProcessHandler mySimulatorProcessHandler;

  protected IPhoneSimulatorDebugProcess(@NotNull RunParameters parameters,
                                        @NotNull XDebugSession session,
                                        @NotNull TextConsoleBuilder consoleBuilder,
                                        @NotNull ConsoleFilterProvider backendFilterProvider,
                                        boolean allowConcurrentSessions) throws ExecutionException {
    super(parameters, session, consoleBuilder, backendFilterProvider);
    // The override runs inside this constructor, before the subclass's own field initializers have
    // run.
    mySimulatorProcessHandler = createSimulatorProcessHandler(parameters, allowConcurrentSessions);
    ProcessHandler debuggerHandler = getProcessHandler();
    // Without a debugger handler there is nothing to mirror into, so both listeners are skipped;
    // the simulator handler is still created.
    if (debuggerHandler == null) return;
    mySimulatorProcessHandler.addProcessListener(new ProcessListener() {
      // Carries the flag from processWillTerminate over to processTerminated, which does not
      // receive it.
      private boolean myWillBeDestroyed;

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        debuggerHandler.notifyTextAvailable(event.getText(), outputType);
      }

      @Override
      public void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
        myWillBeDestroyed = willBeDestroyed;
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        // Example: if processWillTerminate reported a destroy, the debugger handler is destroyed
        // too; if it reported otherwise or never came, the debugger handler is only detached.
        if (myWillBeDestroyed) debuggerHandler.destroyProcess();
        else debuggerHandler.detachProcess();
      }
    });
    debuggerHandler.addProcessListener(new ProcessListener() {
      @Override
      public void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
        // Stopping the debugger handler is passed on in the same way, so a destroy there destroys
        // the simulator process as well.
        if (willBeDestroyed) mySimulatorProcessHandler.destroyProcess();
        else mySimulatorProcessHandler.detachProcess();
      }
    });
  }

  protected abstract AppleSimpleSimulatorProcessHandler createSimulatorProcessHandler(@NotNull RunParameters parameters,
                                                                                      boolean allowConcurrentSessions)
    throws ExecutionException;

  /** The simulator starts the app, then LLDB attaches to it. */
  @Override
  protected @NotNull DebuggerDriver.Inferior doLoadTarget(@NotNull DebuggerDriver driver) throws ExecutionException {
    // startNotify comes first so that the simulator has started the app before its pid is read for
    // the attach.
    mySimulatorProcessHandler.startNotify();
    return driver.loadForAttach(mySimulatorProcessHandler.getPID());
  }
}
