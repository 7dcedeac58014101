/*
 * Debugs an app on a physical device. start() posts two startup commands to the debugger backend.
 * The first opens a device connection, stopping another running session on the same device if the
 * device is busy, and schedules app installation on the application thread. The second reads the
 * resulting debug info, then loads the driver and connects it to the remote target. The connection
 * field is shared by these commands, by other instances looking for a conflicting session, and by
 * the termination callbacks that clear and dispose it; with GDB, breakpoints are held back until
 * the first interrupt.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionAdapter;
import com.intellij.xdebugger.XDebuggerBundle;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.cidr.OCBundle;
import com.jetbrains.cidr.execution.AppRunParameters;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackend;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackendDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceBusyException;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceConnection;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceManager;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceRef;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IPhoneDebugProcess extends OCDebugProcess {
  @NotNull private final AppRunParameters myParameters;
  /**
   * Assigned by createBreakpointHandler and dereferenced by handleInterrupted, so the handler must
   * exist before the first interrupt arrives.
   */
  private volatile MyBreakpointsHandler myBreakpointsHandler;
  /**
   * Null before the first startup command connects, and again after invalidateConnection or a
   * failed start. It is volatile because startup commands, an invokeLater runnable, termination
   * callbacks and other instances' stopCurrentlyRunningIPhoneSession all read or write it.
   */
  private volatile AMDeviceConnection myDeviceConnection;
  /**
   * Switched to the connected message only once the second startup command has obtained debug
   * info.
   */
  private volatile String myCurrentStateMessage = XDebuggerBundle.message("debugger.state.message.connecting");

  /**
   * Requires a live connection, because the field is null before connecting and after
   * invalidateConnection.
   */
  AMDeviceRef getDevice() {
    return myDeviceConnection.getDeviceRef();
  }

  public IPhoneDebugProcess(@NotNull AppRunParameters parameters, XDebugSession session, TextConsoleBuilder consoleBuilder) throws ExecutionException {
    super(parameters, session, consoleBuilder);
    myParameters = parameters;
  }

  @Override
  protected boolean isRemote() {
    return true;
  }

  @Override
  public boolean watchpointSupported() {
    return false;
  }

  public String getCurrentStateMessage() {
    return myCurrentStateMessage;
  }

  @NotNull
  @Override
  protected OCBreakpointHandler createBreakpointHandler() {
    myBreakpointsHandler = new MyBreakpointsHandler(getDebuggerBackend());
    return myBreakpointsHandler;
  }

  /**
   * Blocks on the Swing thread to collect the project's device debug processes. It then stops the
   * first unstopped session whose connection targets config.realDevice and waits up to 10 seconds
   * for that stop. It returns false if the project is disposed, the Swing call fails, the wait is
   * interrupted, or the session is still running; otherwise it returns true, including when no
   * session matches.
   */
  private boolean stopCurrentlyRunningIPhoneSession(final AppRunParameters config) {
    final List<IPhoneDebugProcess> debugProcesses = new ArrayList<IPhoneDebugProcess>();
    // A one-element array lets the anonymous runnable report disposal back to this method.
    final boolean[] disposed = new boolean[1];
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          final Project project = getProject();
          if (project.isDisposed()) {
            disposed[0] = true;
            return;
          }

          Collection<? extends IPhoneDebugProcess> processes =
            XDebuggerManager.getInstance(project).getDebugProcesses(IPhoneDebugProcess.class);
          debugProcesses.addAll(processes);
        }
      });
    }
    catch (InterruptedException ignore) {
      return false;
    }
    catch (InvocationTargetException ignore) {
      return false;
    }

    if (disposed[0]) {
      return false;
    }

    XDebugSession sessionToStop = null;
    for (IPhoneDebugProcess debugProcess : debugProcesses) {
      final AMDeviceConnection connection = debugProcess.myDeviceConnection;
      // Skips processes that have no connection yet or whose connection targets another device.
      if (connection == null || !connection.getDeviceRef().equals(config.realDevice)) continue;

      final XDebugSession session = debugProcess.getSession();
      if (!session.isStopped()) {
        sessionToStop = session;
        break;
      }
    }

    if (sessionToStop != null) {
      final Semaphore s = new Semaphore(0);
      // The semaphore starts at zero, so tryAcquire waits until sessionStopped releases a permit
      // or the timeout passes.
      final XDebugSessionAdapter listener = new XDebugSessionAdapter() {
        @Override
        public void sessionStopped() {
          s.release();
        }
      };
      // The listener is added before stop() is called, so a stop that completes immediately still
      // releases the semaphore.
      sessionToStop.addSessionListener(listener);
      try {
        if (!sessionToStop.isStopped()) {
          sessionToStop.stop();
          s.tryAcquire(10, TimeUnit.SECONDS);
        }
      }
      catch (InterruptedException e) {
        return false;
      }
      finally {
        sessionToStop.removeSessionListener(listener);
      }
      // The tryAcquire result is ignored; this check decides whether the stop actually happened.
      if (!sessionToStop.isStopped()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Reads the product path under a read action, then posts two commands that must run in order
   * because the second consumes what the first schedules.
   */
  public void start() throws ExecutionException {
    final String buildPath;
    AccessToken accessToken = ApplicationManager.getApplication().acquireReadActionLock();
    try {
      buildPath = myParameters.config.getProductFilePath();
    }
    finally {
      accessToken.finish();
    }

    // The outer holder is filled by the invokeLater runnable and the inner one by the background
    // install; the second command reads the outer value first and then the inner one.
    final ExecutionResult<ExecutionResult<AMDeviceManager.DeviceDebugInfo>> debugInfo = new ExecutionResult<ExecutionResult<AMDeviceManager.DeviceDebugInfo>>();

    postCommand(new DebuggerStartupCommand() {
      public void run(@NotNull DebuggerBackendDriver driver) throws ExecutionException {
        try {
          myDeviceConnection =
            AMDeviceManager.getInstance().getDeviceConnection(myParameters);
        }
        catch (AMDeviceBusyException e) {
          if (!stopCurrentlyRunningIPhoneSession(myParameters)) {
            throw new ExecutionException(OCBundle.message("run.cannotStopDeviceSession"));
          }

          try {
            myDeviceConnection =
              AMDeviceManager.getInstance().getDeviceConnection(myParameters);
          }
          catch (AMDeviceException e1) {
            throw new ExecutionException(e1.getMessage(), e1);
          }
        }
        catch (AMDeviceException e) {
          throw new ExecutionException(e.getMessage(), e);
        }
        // If the device connection drops, the whole debug session is stopped.
        myDeviceConnection.doOnDrop(new Runnable() {
          @Override
          public void run() {
            getSession().stop();
          }
        });
        // Installation runs on the application thread. The field is re-read there because it may
        // already have been cleared, and a null connection stores null, which the second command
        // treats as a failed start.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            AMDeviceConnection connection = myDeviceConnection;
            debugInfo.set(connection == null
                          ? null
                          : connection.installApplicationInBackgroundAndAcquireDebugInfo(myParameters));
          }
        });
      }
    });

    postCommand(new DebuggerStartupCommand() {

      public void run(@NotNull DebuggerBackendDriver driver) throws ExecutionException {
        AMDeviceManager.DeviceDebugInfo deviceDebugInfo = null;
        try {
          final ExecutionResult<AMDeviceManager.DeviceDebugInfo> futureResult = debugInfo.get();
          if (futureResult != null) {
            deviceDebugInfo = futureResult.get();
            myCurrentStateMessage = XDebuggerBundle.message("debugger.state.message.connected");
            driver.load(deviceDebugInfo);
            driver.connectToRemote(deviceDebugInfo, buildPath);
          }
        }
        finally {
          // Cleanup runs only when no debug info was obtained, either because the holder was null
          // or because an exception occurred before assignment. Failures in load or
          // connectToRemote propagate without this cleanup.
          if (deviceDebugInfo == null) {
            if (myDeviceConnection != null) {
              myDeviceConnection.dispose();
              myDeviceConnection = null;
            }
            getSession().stop();
          }
        }
      }
    });
  }

  @Override
  public void stop() {
    super.stop();
    invalidateConnection();
  }

  /**
   * Nulls the field before disposing, so readers see null rather than a disposed connection; once
   * the field is null, further calls do nothing.
   */
  private void invalidateConnection() {
    AMDeviceConnection connectionCopy = myDeviceConnection;
    myDeviceConnection = null;
    if (connectionCopy != null) {
      connectionCopy.dispose();
    }
  }

  @Override
  public void exited() {
    // Each termination path releases the device connection before the superclass handles the
    // event.
    invalidateConnection();
    super.exited();
  }

  @Override
  public void handleTargetFinished(int status, @Nullable String reason) {
    invalidateConnection();
    super.handleTargetFinished(status, reason);
  }

  @Override
  public void handleTargetTerminated() {
    invalidateConnection();
    super.handleTargetTerminated();
  }

  @Override
  public void handleInterrupted(@NotNull List<LLThread> threadInfos, int pauseEpoch) {
    // While breakpoints are still postponed, the first interrupt registers them and resumes the
    // target instead of reporting a pause; every later interrupt goes to the superclass.
    if (myBreakpointsHandler.registerPendingBreakpoints()) {
      resume();
    } else {
      super.handleInterrupted(threadInfos, pauseEpoch);
    }
  }

  /**
   * With the GDB backend, breakpoint registrations are queued until registerPendingBreakpoints;
   * with other backends they pass straight through. All three methods are synchronized, so the
   * flag and the queue always change together.
   */
  private class MyBreakpointsHandler extends OCBreakpointHandler {
    private volatile boolean myShouldPostponeBreakpoints;
    private final List<XLineBreakpoint<XBreakpointProperties>> myPending = new ArrayList<XLineBreakpoint<XBreakpointProperties>>();

    private MyBreakpointsHandler(DebuggerBackend backend) {
      // with GDB, breakpoints are collected and registered at the first interrupt
      myShouldPostponeBreakpoints = backend == DebuggerBackend.GDB;
    }

    /**
     * Returns true only on the first call made while postponing, registering queued breakpoints in
     * insertion order; every later call returns false.
     */
    synchronized boolean registerPendingBreakpoints() {
      if (!myShouldPostponeBreakpoints) return false;
      myShouldPostponeBreakpoints = false;
      for (XLineBreakpoint<XBreakpointProperties> pending : myPending) {
        super.registerBreakpoint(pending);
      }
      myPending.clear();
      return true;
    }

    @Override
    public synchronized void registerBreakpoint(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
      if (myShouldPostponeBreakpoints) {
        myPending.add(breakpoint);
      }
      else {
        super.registerBreakpoint(breakpoint);
      }
    }

    @Override
    public synchronized void unregisterBreakpoint(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint, boolean temporary) {
      // While postponing, unregistering only drops the queued entry, because nothing has reached
      // the backend yet.
      if (myShouldPostponeBreakpoints) {
        myPending.remove(breakpoint);
      }
      else {
        super.unregisterBreakpoint(breakpoint, temporary);
      }
    }
  }
}
