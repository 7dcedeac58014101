package com.jetbrains.cidr.execution;

import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs an application in a simulator; keeps the UDIDs of the simulators that have a session running.
 */
public class AppleSimpleSimulatorProcessHandler {
  private static final Set<String> ourRunningSimulators = ConcurrentHashMap.newKeySet();

  public static boolean isRunning(@NotNull SimulatedBuildDestination.Simulator simulator) {
    return ourRunningSimulators.contains(simulator.getUDID());
  }
}
