// Stand-in for the product's AMDeviceManager: tracks devices reported by the native MobileDevice framework; that framework is absent here, so it knows no device.
package com.jetbrains.cidr.execution.deviceSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AMDeviceManager {
  private static final AMDeviceManager INSTANCE = new AMDeviceManager();
  private static final Set<String> DEVICE_ARCHITECTURES = Set.of("armv7", "armv7s", "arm64", "arm64e");

  public static @NotNull AMDeviceManager getInstance() {
    return INSTANCE;
  }

  public @NotNull List<AMDevice> getDevices() {
    return Collections.emptyList();
  }

  public @NotNull List<AMDevice> getMatchingDevices(@NotNull AMDevice.Type type, @Nullable String minVersion) {
    return Collections.emptyList();
  }

  public static @NotNull Set<String> getAllDeviceArchitectures() {
    return DEVICE_ARCHITECTURES;
  }

  /** The build architecture the device runs: its own CPU architecture when it is built, else arm64 on a 64-bit device; else null. */
  public @Nullable String selectSuitableArchitecture(@NotNull AMDevice device, @NotNull List<String> buildArchitectures) {
    String cpu = device.getCpuArchitecture();
    if (cpu != null && buildArchitectures.contains(cpu)) return cpu;
    if (cpu != null && cpu.startsWith("arm64") && buildArchitectures.contains("arm64")) return "arm64";
    return null;
  }

  /** The build architecture a device not yet attached would run: arm64 when it is built, else the first built device architecture; else null. */
  public static @Nullable String selectSuitableFallbackArchitecture(@NotNull List<String> buildArchitectures) {
    if (buildArchitectures.contains("arm64")) return "arm64";
    for (String each : buildArchitectures) {
      if (getAllDeviceArchitectures().contains(each)) return each;
    }
    return null;
  }

  /** The native service delegate that receives device events; without the device framework there is none: NIL. */
  public @NotNull com.intellij.ui.mac.foundation.ID createServiceDelegate() {
    return com.intellij.ui.mac.foundation.ID.NIL;
  }

  /** The user's and Xcode's device support directory names of a device type, e.g. "iOS DeviceSupport" and its platform folder. */
  public static @NotNull kotlin.Pair<String, String> getUserAndSystemDeviceSupportDirectoryNames(@NotNull AMDevice.Type type) {
    String platform = type == AMDevice.Type.TV ? "AppleTVOS" : "iPhoneOS";
    String user = type == AMDevice.Type.TV ? "tvOS DeviceSupport" : "iOS DeviceSupport";
    return new kotlin.Pair<>(user, "Platforms/" + platform + ".platform/DeviceSupport");
  }
}
