// Stand-in for the host platform's PowerSaveMode: the user's switch that turns background work off.
package com.intellij.ide;

public final class PowerSaveMode {
  private static volatile boolean enabled;

  private PowerSaveMode() {
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static void setEnabled(boolean value) {
    enabled = value;
  }
}
