package com.jetbrains.cidr;

import com.intellij.util.PlatformUtils;

/**
 * Which of the C/C++ IDEs the plug-ins run in.
 */
public final class PluginUtils {
  private PluginUtils() {
  }

  public static boolean hasAppCode() {
    return PlatformUtils.isAppCode();
  }

  public static boolean hasCLion() {
    return PlatformUtils.isCLion();
  }
}
