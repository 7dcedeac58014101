package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.apple.sdk.ArchitectureValue;
import org.jetbrains.annotations.NotNull;

/**
 * One simulated device as the simulator registry lists it.
 */
public interface SimulatorConfiguration {
  @NotNull
  String getName();

  @NotNull
  String getUDID();

  @NotNull
  String getVersion();

  @NotNull
  SimulatorRuntime getRuntime();

  @NotNull
  ArchitectureValue getLaunchArchitecture();

  int getLaunchDeviceFamily();

  int getScale();
}
