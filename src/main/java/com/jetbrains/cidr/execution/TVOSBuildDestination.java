/*
 * Gives the tvOS form of the simulated build destination, with a FACTORY that builds the
 * destination, its devices and its simulators. Device ids start with "appletvos" and simulator ids
 * with "appletvsimulator". A device request that names only a type always yields a TV placeholder
 * whose display name comes from a bundle message. A simulator is copied from a
 * SimulatorConfiguration, and its display name shows its name and the tvOS version.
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

public class TVOSBuildDestination extends SimulatedBuildDestination {
  /**
   * Stateless, so one shared instance serves all callers.
   */
  public static final Factory FACTORY = new Factory() {
    @Override
    public BuildDestination createBuildDestination(@NotNull AppleSdk sdk,
                                                   @NotNull List<ArchitectureValue> buildArchitectures,
                                                   @NotNull ArchitectureValue runArchitecture,
                                                   @NotNull RunDestination runDestination) {
      return new TVOSBuildDestination(sdk, buildArchitectures, runArchitecture, runDestination);
    }

    @Override
    public SimulatedBuildDestination.Device createDevice(@NotNull AMDevice.Type deviceType) {
      // The requested deviceType is not used; the placeholder is always of type TV.
      return new Device();
    }

    @Override
    public SimulatedBuildDestination.Device createDevice(@NotNull AMDevice device) {
      return new Device(device);
    }

    @Override
    public SimulatedBuildDestination.Simulator createSimulator(@NotNull SimulatorConfiguration configuration) {
      return Simulator.create(configuration);
    }
  };

  public TVOSBuildDestination(@NotNull AppleSdk sdk,
                              @NotNull List<ArchitectureValue> buildArchitecture,
                              @NotNull ArchitectureValue runArchitecture,
                              @NotNull RunDestination runDestination) {
    super(sdk, buildArchitecture, runArchitecture, runDestination);
  }

  public static class Device extends SimulatedBuildDestination.Device {
    public Device() {
      // The message pointer is kept as a supplier, so the text is looked up when getDisplayName
      // calls it, not here.
      super(AMDevice.Type.TV, CidrDebuggerBundle.messagePointer("build.configuration.destination.tvos.device"));
    }

    public Device(@NotNull AMDevice device) {
      super(device);
    }

    @Override
    protected String getIdPrefix() {
      return "appletvos";
    }
  }

  public static class Simulator extends SimulatedBuildDestination.Simulator {
    public static @NotNull TVOSBuildDestination.Simulator create(@NotNull SimulatorConfiguration configuration) {
      // Maps configuration values onto the constructor's order: the launch architecture becomes
      // the simulated architecture and the launch device family becomes the family id.
      return new Simulator(configuration.getName(),
                           configuration.getLaunchArchitecture(),
                           configuration.getUDID(),
                           configuration.getVersion(),
                           configuration.getRuntime(),
                           configuration.getLaunchDeviceFamily(),
                           configuration.getScale());
    }

    public Simulator(String name, ArchitectureValue architecture, String udid, String version, SimulatorRuntime runtime, int family, int scale) {
      super(name, architecture, udid, version, runtime, family, scale);
    }

    @Override
    public @NotNull String getDisplayName() {
      // For name "N" and version "V" this gives "N | tvOS V".
      @NlsSafe String displayName = getName() + " | tvOS " + getVersion();
      return displayName;
    }

    @Override
    protected String getIdPrefix() {
      return "appletvsimulator";
    }
  }
}
