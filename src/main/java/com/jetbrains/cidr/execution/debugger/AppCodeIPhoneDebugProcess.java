/*
 * Runs a debug session for an app on a physical iOS device and tells device session listeners when
 * the target starts and when it finishes. If the run parameters yield a location scenario, the
 * constructor registers a listener that feeds that scenario to the device's location simulator.
 * Listeners are called in registration order, each time after the superclass has done its own
 * start or finish handling.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.ConsoleFilterProvider;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;
import com.jetbrains.cidr.execution.deviceSupport.AppleDeviceSessionListener;
import com.jetbrains.cidr.execution.simulator.location.AppleSimulateLocationDeviceSessionListener;
import com.jetbrains.cidr.execution.simulator.location.Location;
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioUtil;
import com.jetbrains.cidr.execution.simulator.location.LocationSimulator;
import com.jetbrains.cidr.execution.testing.OCTestConsoleBuilder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeIPhoneDebugProcess extends IPhoneDebugProcess {

  /**
   * Listeners in registration order, walked by doStartTarget and handleTargetFinished.
   */
  private final List<AppleDeviceSessionListener> myListeners = new ArrayList<>();

  public AppCodeIPhoneDebugProcess(@NotNull RunParameters parameters,
                                   @NotNull AMDevice device,
                                   XDebugSession session,
                                   TextConsoleBuilder consoleBuilder,
                                   @NotNull ConsoleFilterProvider backendFilterProvider, boolean allowConcurrentSessions) throws ExecutionException {
    // disableStdErr has to be static because it runs inside the super call; it marks a test
    // console builder as having no stderr stream before the superclass receives the builder.
    super(parameters, device, session, disableStdErr(consoleBuilder), backendFilterProvider, allowConcurrentSessions);

    // A null scenario means none is configured, and then no location listener is added.
    List<Location> locationScenario = LocationScenarioUtil.INSTANCE.createFrom(parameters);
    if (locationScenario != null) {
      LocationSimulator locationSimulator = LocationSimulator.getInstanceForDevice(device);
      addListener(new AppleSimulateLocationDeviceSessionListener(locationScenario, locationSimulator));
    }
  }

  private static TextConsoleBuilder disableStdErr(TextConsoleBuilder consoleBuilder) {
    // Any other kind of builder is returned unchanged.
    if (consoleBuilder instanceof OCTestConsoleBuilder) {
      ((OCTestConsoleBuilder)consoleBuilder).setStdErrExists(false);
    }
    return consoleBuilder;
  }

  @Override
  protected long doStartTarget(@NotNull DebuggerDriver.Inferior inferior) throws ExecutionException {
    // Listeners are given the device and the process ID only after super.doStartTarget has
    // returned.
    long pid = super.doStartTarget(inferior);
    for (AppleDeviceSessionListener listener : myListeners) {
      listener.didStart(getDevice(), myPID);
    }
    return pid;
  }

  @Override
  public void handleTargetFinished(int status, @Nullable final String message) {
    // didEnd is sent after the superclass has handled the exit status and message; listeners
    // receive neither value.
    super.handleTargetFinished(status, message);
    for (AppleDeviceSessionListener listener : myListeners) {
      listener.didEnd();
    }
  }

  public void addListener(@Nullable AppleDeviceSessionListener listener) {
    myListeners.add(listener);
  }
}
