/*
 * Debugs an app running in the simulator by pairing a separate simulator process handler with the
 * debug process's own handler. The simulator's output is forwarded to the debug handler, and the
 * simulator's termination destroys or detaches the debug handler. The debug handler's start and
 * termination are passed back to the simulator handler. start() only loads the driver; attaching
 * waits for sessionInitialized, which uses the simulator's PID and resumes the target if needed.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.execution.AppRunParameters;
import com.jetbrains.cidr.execution.IPhoneSimulatorProcessHandler;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackendDriver;

import org.jetbrains.annotations.NotNull;

public class IPhoneSimulatorDebugProcess extends OCDebugProcess {
  /**
   * System property name that, in unit-test mode only, overrides the PID used for attaching.
   */
  static final String TEST_PID = "test.cidr.debugger.pid";
  private final IPhoneSimulatorProcessHandler mySimulatorProcessHandler;

  public IPhoneSimulatorDebugProcess(@NotNull AppRunParameters parameters, @NotNull XDebugSession session, @NotNull TextConsoleBuilder consoleBuilder) throws ExecutionException {
    super(parameters, session, consoleBuilder);

    final ProcessHandler processHandler = getProcessHandler();
    mySimulatorProcessHandler = new IPhoneSimulatorProcessHandler(parameters, true);
    mySimulatorProcessHandler.addProcessListener(new ProcessAdapter() {
      // Records the flag from processWillTerminate so processTerminated can choose between
      // destroying and detaching the debug handler.
      private boolean myWillBeDestroyed;

      public void onTextAvailable(ProcessEvent event, Key outputType) {
        processHandler.notifyTextAvailable(event.getText(), outputType);
      }

      public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
        myWillBeDestroyed = willBeDestroyed;
      }

      public void processTerminated(ProcessEvent event) {
        if (myWillBeDestroyed) {
          processHandler.destroyProcess();
        }
        else {
          processHandler.detachProcess();
        }
      }
    });

    processHandler.addProcessListener(new ProcessAdapter() {
      public void startNotified(ProcessEvent event) {
        // The simulator handler starts notifying only once the debug handler does, so forwarded
        // output has a started handler to go to.
        mySimulatorProcessHandler.startNotify();
      }

      public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
        if (willBeDestroyed) {
          mySimulatorProcessHandler.destroyProcess();
        }
        else {
          mySimulatorProcessHandler.detachProcess();
        }
      }
    });
  }

  /**
   * Termination is judged by the simulator process, not by the debugger's own handler.
   */
  protected boolean waitForTermination() {
    return mySimulatorProcessHandler.waitFor();
  }

  public void start() throws ExecutionException {
    postCommand(new DebuggerStartupCommand() {
      public void run(@NotNull DebuggerBackendDriver driver) throws ExecutionException {
        driver.load(true);
      }
    });
  }

  @Override
  public void sessionInitialized() {
    postCommand(new DebuggerStartupCommand() {
      public void run(@NotNull DebuggerBackendDriver driver) throws ExecutionException {
        int pid = mySimulatorProcessHandler.getPID();
        final Application application = ApplicationManager.getApplication();
        // Outside unit-test mode, the simulator's PID is always used.
        if(application.isUnitTestMode()) {
          final String testPID = System.getProperty(TEST_PID);
          if(testPID != null) {
          // A non-numeric property value makes Integer.valueOf throw NumberFormatException, which
          // fails the startup command.
          pid = Integer.valueOf(testPID);
          }
        }

        driver.attachTo(pid);
        driver.resumeIfNeededAfterAttach();
      }
    });
  }

  public IPhoneSimulatorProcessHandler getSimulatorProcessHandler() {
    return mySimulatorProcessHandler;
  }
}
