/*
 * Pairs an Apple SDK and its build architectures, which the base class holds, with a run
 * architecture and a run destination that is a simulator or a physical device. The id and display
 * name come from the run destination, while equality also needs the inherited state and the run
 * architecture to match. isDevice/getDevice and isSimulator/getSimulator pick their answer by the
 * run destination's concrete type and otherwise defer to the inherited methods. A platform
 * supplies a Factory that builds the destination and its Simulator or Device, and each Simulator
 * or Device subclass supplies the prefix that starts its id.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorConfiguration;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimulatedBuildDestination extends BuildDestination {
  /**
   * The target the product runs on; it supplies this destination's id and display name.
   */
  @NotNull
  private final RunDestination myRunDestination;
  /**
   * Architecture used at run time, kept separately from the list of build architectures given to
   * the base class.
   */
  @NotNull
  private final ArchitectureValue myRunArchitecture;

  public SimulatedBuildDestination(@NotNull AppleSdk sdk,
                                   @NotNull List<ArchitectureValue> buildArchitecture,
                                   @NotNull ArchitectureValue runArchitecture,
                                   @NotNull RunDestination runDestination) {
    super(sdk, buildArchitecture);
    myRunDestination = runDestination;
    myRunArchitecture = runArchitecture;
  }

  @Override
  public @NotNull String getId() {
    // Destinations that share a run destination but differ in SDK or architectures get the same
    // id; only equals tells them apart.
    return myRunDestination.getId();
  }

  @Override
  public @NotNull String getDisplayName() {
    return myRunDestination.getDisplayName();
  }

  @Override
  public @NotNull ArchitectureValue getRunArchitecture() {
    return myRunArchitecture;
  }

  @Override
  public boolean isDevice() {
    // Decided by concrete type, so a run destination that is neither a Device nor a Simulator
    // gives false here and in isSimulator.
    return myRunDestination instanceof Device;
  }

  @Override
  public AMDevice getDevice() {
    // A Device made only from a device type holds no AMDevice, so this can return null even when
    // isDevice is true.
    return myRunDestination instanceof Device ? ((Device)myRunDestination).getDevice() : super.getDevice();
  }

  @Override
  public boolean isSimulator() {
    return myRunDestination instanceof Simulator;
  }

  @Override
  public Simulator getSimulator() {
    // Returns the run destination itself, cast, because Simulator is the run destination rather
    // than a wrapper around one.
    return myRunDestination instanceof Simulator ? (Simulator)myRunDestination : super.getSimulator();
  }

  @Override
  public String toString() {
    return super.toString() + " | " + myRunArchitecture + " | " + myRunDestination;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes keeps two different platform subclasses with identical fields from
    // being equal.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SimulatedBuildDestination that = (SimulatedBuildDestination)o;

    if (!myRunDestination.equals(that.myRunDestination)) return false;
    if (!myRunArchitecture.equals(that.myRunArchitecture)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes the same fields that equals compares, in the usual multiply-by-31 scheme, so equal
    // destinations hash alike.
    int result = super.hashCode();
    result = 31 * result + myRunDestination.hashCode();
    result = 31 * result + myRunArchitecture.hashCode();
    return result;
  }

  /**
   * The contract a build destination needs from its run target: a stable id and a localized
   * display name.
   */
  public interface RunDestination {
    @NotNull
    String getId();

    @Nls
    @NotNull
    String getDisplayName();
  }

  /**
   * Per-platform creation hooks; TVOSBuildDestination.FACTORY is one implementation.
   */
  interface Factory {
    BuildDestination createBuildDestination(@NotNull AppleSdk sdk,
                                            @NotNull List<ArchitectureValue> buildArchitectures,
                                            @NotNull ArchitectureValue runArchitecture,
                                            @NotNull RunDestination runDestination);

    Simulator createSimulator(@NotNull SimulatorConfiguration configuration);

    Device createDevice(@NotNull AMDevice.Type deviceType);

    Device createDevice(@NotNull AMDevice device);
  }

  /**
   * Simulator run target built from simulator configuration values; subclasses supply only the
   * display name and the id prefix.
   */
  public static abstract class Simulator implements RunDestination {
    @NotNull
    private final String myName;
    @NotNull
    private final ArchitectureValue mySimulatedArchitecture;
    @NotNull
    private final String myUDID;
    @NotNull
    private final String myVersion;
    @NotNull
    private final SimulatorRuntime myRuntime;
    /**
     * Device family and display scale are kept as given, with no range check.
     */
    private final int mySimulatedDeviceFamilyID;
    private final int myDisplayScale;

    public Simulator(@NotNull String name,
                     @NotNull ArchitectureValue simulatedArchitecture,
                     @NotNull String udid,
                     @NotNull String version,
                     @NotNull SimulatorRuntime runtime,
                     int deviceFamily,
                     int displayScale) {
      myName = name;
      mySimulatedArchitecture = simulatedArchitecture;
      myUDID = udid;
      myVersion = version;
      myRuntime = runtime;
      mySimulatedDeviceFamilyID = deviceFamily;
      myDisplayScale = displayScale;
    }

    @Override
    public abstract @NotNull String getDisplayName();

    @Override
    public @NotNull String getId() {
      // The id joins the subclass prefix and the UDID, for example prefix "appletvsimulator" and
      // UDID "U1" give "appletvsimulator_U1".
      return getIdPrefix() + "_" + myUDID;
    }

    public int getDeviceFamilyID() {
      return mySimulatedDeviceFamilyID;
    }

    public int getDisplayScale() {
      return myDisplayScale;
    }

    public @NotNull ArchitectureValue getSimulatedArchitecture() {
      return mySimulatedArchitecture;
    }

    public @NotNull String getUDID() {
      return myUDID;
    }

    @Override
    public String toString() {
      // The runtime is left out of this text, although equals and hashCode use it.
      return "Simulator{" +
             "myName='" + myName + '\'' +
             ", myArchitecture=" + mySimulatedArchitecture +
             ", myUDID=" + myUDID +
             ", myVersion=" + myVersion +
             ", mySimulatedDeviceFamilyID=" + mySimulatedDeviceFamilyID +
             ", myDisplayScale=" + myDisplayScale +
             '}';
    }

    public @NlsSafe @NotNull String getName() {
      return myName;
    }

    public @NotNull SimulatorRuntime getRuntime() {
      return myRuntime;
    }

    protected @NlsSafe @NotNull String getVersion() {
      return myVersion;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Simulator simulator = (Simulator)o;

      // All seven fields must match, so the same UDID with a different version or runtime counts
      // as a different simulator.
      if (myDisplayScale != simulator.myDisplayScale) return false;
      if (mySimulatedDeviceFamilyID != simulator.mySimulatedDeviceFamilyID) return false;
      if (!mySimulatedArchitecture.equals(simulator.mySimulatedArchitecture)) return false;
      if (!myName.equals(simulator.myName)) return false;
      if (!myRuntime.equals(simulator.myRuntime)) return false;
      if (!myUDID.equals(simulator.myUDID)) return false;
      if (!myVersion.equals(simulator.myVersion)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myName.hashCode();
      result = 31 * result + mySimulatedArchitecture.hashCode();
      result = 31 * result + mySimulatedDeviceFamilyID;
      result = 31 * result + myDisplayScale;
      result = 31 * result + myRuntime.hashCode();
      result = 31 * result + myUDID.hashCode();
      result = 31 * result + myVersion.hashCode();
      return result;
    }

    protected abstract @NonNls String getIdPrefix();
  }

  public static abstract class Device implements RunDestination {
    /**
     * Exactly one of myDevice and myDisplayNameSupplier is set: a type-only placeholder has a
     * supplier and no device, and a concrete device has no supplier.
     */
    private final @Nullable AMDevice myDevice;
    private final @Nullable Supplier<@Nls String> myDisplayNameSupplier;
    private final @NotNull AMDevice.Type myType;

    public Device(@NotNull AMDevice.Type type,
                  @NotNull Supplier<@Nls String> displayNameSupplier) {
      myDevice = null;
      myDisplayNameSupplier = displayNameSupplier;
      myType = type;
    }

    public Device(@NotNull AMDevice device) {
      myDevice = device;
      myDisplayNameSupplier = null;
      myType = device.getDeviceType();
    }

    @Override
    public @NotNull String getId() {
      // A placeholder has no device identifier, so its id is the prefix plus "_" alone, for
      // example "appletvos_", and all placeholders of one subclass share it.
      return getIdPrefix() + "_" + (myDevice != null ? myDevice.getDeviceIdentifier() : "");
    }

    protected abstract @NonNls String getIdPrefix();

    @Override
    public @NotNull String getDisplayName() {
      // requireNonNull relies on the constructor rule that a missing supplier means a device is
      // present.
      return myDisplayNameSupplier != null
             ? myDisplayNameSupplier.get()
             : Objects.requireNonNull(myDevice).getName();
    }

    public @Nullable AMDevice getDevice() {
      return myDevice;
    }

    @Override
    public String toString() {
      // Calls getDisplayName, which may invoke the supplier each time the text is built.
      return "Device{" +
             "myDevice=" + myDevice +
             ", myDisplayName='" + getDisplayName() + '\'' +
             ", myType=" + myType +
             '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Device other = (Device)o;

      // The display name is left out, so two placeholders of the same class and type are equal.
      if (!Objects.equals(myDevice, other.myDevice)) return false;
      if (!myType.equals(other.myType)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myDevice != null ? myDevice.hashCode() : 0;
      result = 31 * result + myType.hashCode();
      return result;
    }
  }
}
