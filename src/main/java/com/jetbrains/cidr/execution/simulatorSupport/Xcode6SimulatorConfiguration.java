/*
 * Represents one simulated device read from its folder's device.plist and linked to a device type
 * and runtime that a SimulatorsRegistry.State has already read; read() looks both up by the
 * plist's identifiers, so the state must hold them before devices are read. Launch architecture,
 * scale and device families come from the device type, the version from the runtime. COMPARATOR
 * sorts on that runtime version, newest first, then on the device name.
 */
package com.jetbrains.cidr.execution.simulatorSupport;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

/**
 * A simulated device of the CoreSimulator devices folder: one subfolder per device, whose
 * device.plist names its UDID, name, device type and runtime.
 */
public class Xcode6SimulatorConfiguration implements SimulatorConfiguration {
  /**
   * Newer runtimes first, then by device name.
   */
  static final Comparator<Xcode6SimulatorConfiguration> COMPARATOR =
    Comparator.<Xcode6SimulatorConfiguration, String>comparing(c -> c.getVersion(), (v1, v2) -> StringUtil.compareVersionNumbers(v2, v1))
      .thenComparing(Xcode6SimulatorConfiguration::getName);

  @NotNull private final String myUDID;
  @NotNull private final String myName;
  @NotNull private final SimulatorDeviceType myDeviceType;
  @NotNull private final SimulatorRuntime myRuntime;
  @NotNull private final File myDir;

  public Xcode6SimulatorConfiguration(@NotNull String udid, @NotNull String name, @NotNull SimulatorDeviceType deviceType,
                                      @NotNull SimulatorRuntime runtime, @NotNull File dir) {
    myDir = dir;
    myUDID = udid;
    myName = name;
    myDeviceType = deviceType;
    myRuntime = runtime;
  }

  /**
   * Null when the device's type or runtime is not among those the state has read (e.g. a runtime
   * no longer installed).
   */
  @Nullable
  static Xcode6SimulatorConfiguration read(@NotNull File deviceDir, @NotNull SimulatorsRegistry.State state)
    throws InvalidSpecException, IOException {
    Dictionary plist = SimulatorDeviceType.readPlist(deviceDir, "device.plist");
    String udid = plist.getString("UDID");
    String name = plist.getString("name");
    // A plist missing either key fails the whole read with InvalidSpecException naming the plist
    // path, unlike an unknown type or runtime, which only yields null below.
    if (udid == null || name == null) throw new InvalidSpecException("No UDID or name in " + new File(deviceDir, "device.plist"));
    // The plist values passed to the lookups are null when the key is absent; only a null lookup
    // result is handled here.
    SimulatorDeviceType deviceType = state.findDeviceType(plist.getString("deviceType"));
    SimulatorRuntime runtime = state.findRuntime(plist.getString("runtime"));
    if (deviceType == null || runtime == null) return null;
    return new Xcode6SimulatorConfiguration(udid, name, deviceType, runtime, deviceDir);
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  @Override
  public String getUDID() {
    return myUDID;
  }

  @NotNull
  @Override
  public String getVersion() {
    // The runtime's version, which COMPARATOR sorts on.
    return myRuntime.getVersion();
  }

  @NotNull
  @Override
  public SimulatorRuntime getRuntime() {
    return myRuntime;
  }

  @NotNull
  public SimulatorDeviceType getDeviceType() {
    return myDeviceType;
  }

  @NotNull
  @Override
  public ArchitectureValue getLaunchArchitecture() {
    return myDeviceType.getLaunchArchitecture();
  }

  @Override
  public int getLaunchDeviceFamily() {
    List<Integer> families = myDeviceType.getSupportedDeviceFamilies();
    // First family the device type lists, 0 when it lists none: families [1, 2] give 1.
    return families.isEmpty() ? 0 : families.get(0);
  }

  @Override
  public int getScale() {
    return myDeviceType.getScale();
  }

  @NotNull
  @Override
  public List<Integer> getSupportedDeviceFamilies() {
    return myDeviceType.getSupportedDeviceFamilies();
  }

  @NotNull
  @Override
  public File getSimulatorDir() {
    return myDir;
  }

  @Override
  public String toString() {
    // The device name followed by the runtime's id and version in parentheses.
    return myName + " (" + myRuntime + ")";
  }
}
