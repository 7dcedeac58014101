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
}
