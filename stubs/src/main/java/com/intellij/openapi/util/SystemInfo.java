// Stand-in for the host platform's SystemInfo: facts about the running operating system.
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfo {
  public static final String OS_ARCH = System.getProperty("os.arch", "");
  public static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

  public static final boolean isWindows = OS_NAME.startsWith("windows");
  public static final boolean isMac = OS_NAME.startsWith("mac");
  public static final boolean isLinux = OS_NAME.startsWith("linux");
  public static final boolean isUnix = !isWindows;

  private SystemInfo() {
  }

  public static final boolean isWin10OrNewer = isWindows && !OS_NAME.matches("windows (95|98|me|nt|2000|xp|2003|vista|7|8|8\\.1|server 20(03|08|12).*)");

  public static final boolean isFileSystemCaseSensitive = isUnix && !isMac;

  public static final boolean isXWindow = isUnix && !isMac;

  /** macOS 11 (Big Sur) or later. */
  public static final boolean isMacOSBigSur = isMac && isOsVersionAtLeast("10.16");

  public static boolean isOsVersionAtLeast(@org.jetbrains.annotations.NotNull String version) {
    return com.intellij.openapi.util.text.StringUtil.compareVersionNumbers(System.getProperty("os.version", ""), version) >= 0;
  }

  public static final String OS_VERSION = System.getProperty("os.version", "").toLowerCase(Locale.ROOT);

  /** The major version of the running macOS, e.g. "14"; on other systems the OS version as given. */
  public static String getMacOSMajorVersion() {
    String version = System.getProperty("os.version", "");
    int dot = version.indexOf('.');
    return dot < 0 ? version : version.substring(0, dot);
  }
}
