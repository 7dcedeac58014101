package com.jetbrains.cidr.execution.simulatorSupport;

import com.jetbrains.apple.sdk.ArchitectureValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
  /**
   * The architecture the simulator runs a build in: its launch architecture when it is among the run
   * architectures and the simulated device is of one of the supported families; else null.
   */
  @Nullable
  default ArchitectureValue getRunArchitectureIfCompatible(@NotNull java.util.Set<Integer> supportedFamilies,
                                                           @NotNull java.util.List<ArchitectureValue> runArchitectures) {
    if (!supportedFamilies.contains(getLaunchDeviceFamily())) return null;
    return runArchitectures.contains(getLaunchArchitecture()) ? getLaunchArchitecture() : null;
  }
}
