/*
 * Binds the simulated-destination base types to one platform. FACTORY hands out this class and its
 * Device and Simulator variants, so code holding only a Factory gets this platform's types. The
 * Device and Simulator variants add only their id prefixes; Simulator also builds its display name
 * and has a static create that unpacks a SimulatorConfiguration.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorConfiguration;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IOSBuildDestination extends SimulatedBuildDestination {
  /**
   * A shared, stateless factory; each method only delegates to a constructor or to
   * Simulator.create.
   */
  public static final Factory FACTORY = new Factory() {
    @Override
    public BuildDestination createBuildDestination(@NotNull AppleSdk sdk,
                                                   @NotNull List<ArchitectureValue> buildArchitecture,
                                                   @NotNull ArchitectureValue runArchitecture,
                                                   @NotNull RunDestination runDestination) {
      return new IOSBuildDestination(sdk, buildArchitecture, runArchitecture, runDestination);
    }

    @Override
    public SimulatedBuildDestination.Device createDevice(@NotNull AMDevice device) {
      return new IOSBuildDestination.Device(device);
    }

    @Override
    public SimulatedBuildDestination.Device createDevice(@NotNull AMDevice.Type deviceType) {
      // Builds a device destination from a device type alone, for when no concrete device object
      // is at hand.
      return new IOSBuildDestination.Device(deviceType);
    }

    @Override
    public SimulatedBuildDestination.Simulator createSimulator(@NotNull SimulatorConfiguration configuration) {
      return IOSBuildDestination.Simulator.create(configuration);
    }
  };

  public IOSBuildDestination(@NotNull AppleSdk sdk,
                             @NotNull List<ArchitectureValue> buildArchitecture,
                             @NotNull ArchitectureValue runArchitecture,
                             @NotNull RunDestination runDestination) {
    super(sdk, buildArchitecture, runArchitecture, runDestination);
  }

  public static class Device extends SimulatedBuildDestination.Device {
    public Device(@NotNull AMDevice.Type type) {
      // messagePointer defers the bundle lookup until the label is actually needed.
      super(type, CidrDebuggerBundle.messagePointer("build.configuration.destination.ios.device"));
    }

    public Device(@NotNull AMDevice device) {
      super(device);
    }

    @Override
    protected String getIdPrefix() {
      // The prefix reported for device destinations; the simulator variant below reports a
      // different one.
      return "iphoneos";
    }
  }

  public static class Simulator extends SimulatedBuildDestination.Simulator {
    @NotNull
    public static IOSBuildDestination.Simulator create(@NotNull SimulatorConfiguration configuration) {
      // The arguments must follow the constructor order: name, architecture, UDID, version,
      // runtime, family, scale. Swapping the two strings or the two ints still compiles and would
      // silently mix up fields.
      return new IOSBuildDestination.Simulator(
        configuration.getName(), configuration.getLaunchArchitecture(),
        configuration.getUDID(), configuration.getVersion(),
        configuration.getRuntime(), configuration.getLaunchDeviceFamily(), configuration.getScale());
    }

    public Simulator(String name,
                     ArchitectureValue architecture,
                     String udid, String version,
                     SimulatorRuntime runtime,
                     int family, int scale) {
      super(name, architecture, udid, version, runtime, family, scale);
    }

    @NotNull
    @Override
    public String getDisplayName() {
      // For example, a name "A" and version "17.0" give "A | iOS 17.0"; NlsSafe marks the composed
      // text as needing no translation.
      @NlsSafe String displayName = getName() + " | iOS " + getVersion();
      return displayName;
    }

    @Override
    protected String getIdPrefix() {
      // The prefix reported for simulator destinations, distinct from the device prefix above.
      return "iphonesimulator";
    }
  }
}
