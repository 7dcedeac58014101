package com.jetbrains.apple.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Apple SDK: its kind (device, simulator, macOS, Catalyst), home and identity.
 */
public abstract class AppleSdkBase {
  public abstract boolean isMacCatalyst();

  public abstract boolean isIOSDevice();

  public abstract boolean isIOSSimulator();

  public abstract boolean isTvDevice();

  public abstract boolean isTvSimulator();

  public abstract boolean isWatchDevice();

  public abstract boolean isWatchSimulator();

  public abstract boolean isMacOS();

  @NotNull
  public abstract String getUniqueID();

  @NotNull
  public abstract String getHomePath();

  @NotNull
  public abstract String getDisplayName();

  @Nullable
  public abstract String getPlatformName();

  /**
   * A device SDK (iOS, tvOS, watchOS hardware), not a simulator or macOS.
   */
  public boolean isDevice() {
    return isIOSDevice() || isTvDevice() || isWatchDevice();
  }

  public boolean isSimulator() {
    return isIOSSimulator() || isTvSimulator() || isWatchSimulator();
  }
}
