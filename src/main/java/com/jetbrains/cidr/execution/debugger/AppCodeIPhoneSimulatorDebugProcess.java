/*
 * Debug process for apps run in the iOS Simulator that installs a simulator process handler with
 * custom stop behaviour. Before the handler destroys or detaches the process, it waits for a
 * permit on myProceedWithKillingSemaphore. Afterwards it may pause for one second if a system
 * property asks for it. Listener info and XCTest coordinator delegates are passed on to the
 * current simulator process handler when one exists.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.ConsoleFilterProvider;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.execution.AppCodeRunParameters;
import com.jetbrains.cidr.execution.AppleSimpleSimulatorProcessHandler;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.testing.xc.AppCodeXCTestDebugOperationCoordinatorDelegate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

public class AppCodeIPhoneSimulatorDebugProcess extends IPhoneSimulatorDebugProcess {
  /**
   * Name of a system property; only the exact value "true" turns on the one-second pause after
   * stopping.
   */
  public static final String DELAY_ON_STOP = "simulator.delay.on.stop";

  public AppCodeIPhoneSimulatorDebugProcess(@NotNull AppCodeRunParameters parameters,
                                            @NotNull XDebugSession session,
                                            @NotNull TextConsoleBuilder consoleBuilder,
                                            @NotNull ConsoleFilterProvider backendFilterProvider, boolean allowConcurrentSessions) throws ExecutionException {
    super(parameters, session, consoleBuilder, backendFilterProvider, allowConcurrentSessions);
  }

  @Override
  protected AppleSimpleSimulatorProcessHandler createSimulatorProcessHandler(@NotNull RunParameters parameters, boolean allowConcurrentSessions) throws ExecutionException {
    // The cast holds as long as parameters are the AppCodeRunParameters passed to this class's
    // constructor.
    return new AppleSimpleSimulatorProcessHandler(getSession().getProject(), (AppCodeRunParameters)parameters, true, allowConcurrentSessions) {
      @Override
      protected void beforeDestroyOrDetach() {
        try {
          // Blocks until a permit is released elsewhere; an interrupt is only logged, and stopping
          // then goes ahead without the permit.
          myProceedWithKillingSemaphore.acquire();
        }
        catch (InterruptedException e) {
          CidrDebuggerLog.LOG.info(e);
        }
      }

      @Override
      protected void afterDestroyOrDetach() {
        if ("true".equals(System.getProperty(DELAY_ON_STOP))) {
          try {
            // Fixed 1000 ms pause; an interrupt ends it early and is logged.
            Thread.sleep(1000);
          }
          catch (InterruptedException e) {
            CidrDebuggerLog.LOG.info(e);
          }
        }
      }
    };
  }

  @TestOnly
  public AppleSimpleSimulatorProcessHandler getSimulatorProcessHandlerInTests() {
    return mySimulatorProcessHandler;
  }

  public void addListenerInfo(@NotNull ID listenerInfo) {
    // instanceof is also false for null, so calls made before a handler exists are silently
    // dropped; the same holds in addCoordinatorDelegate.
    if (mySimulatorProcessHandler instanceof AppleSimpleSimulatorProcessHandler) {
      mySimulatorProcessHandler.addListenerInfo(listenerInfo);
    }
  }

  public void addCoordinatorDelegate(@NotNull AppCodeXCTestDebugOperationCoordinatorDelegate delegate) {
    if (mySimulatorProcessHandler instanceof AppleSimpleSimulatorProcessHandler) {
      mySimulatorProcessHandler.addCoordinatorDelegate(delegate);
    }
  }
}
