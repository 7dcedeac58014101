package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.apple.sdk.ArchitectureValue;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.List;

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

  @NotNull
  List<Integer> getSupportedDeviceFamilies();

  /**
   * The device's own folder (its device.plist and data).
   */
  @NotNull
  File getSimulatorDir();
}
