// Stand-in for the host platform's PlatformUtils: which IDE runs, from the idea.platform.prefix property.
package com.intellij.util;

public final class PlatformUtils {
  public static String getPlatformPrefix() {
    return System.getProperty("idea.platform.prefix", "idea");
  }

  public static boolean isAppCode() {
    return "AppCode".equals(getPlatformPrefix());
  }

  public static boolean isCLion() {
    return "CLion".equals(getPlatformPrefix());
  }

  /** Whether the IDE is one of the C-family IDEs. */
  public static boolean isCidr() {
    return isCLion() || isAppCode();
  }

  public static boolean isFleetBackend() {
    return "FleetBackend".equals(getPlatformPrefix());
  }
}
