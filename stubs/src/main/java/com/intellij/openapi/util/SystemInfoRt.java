// Stand-in for the host platform's SystemInfoRt: facts about the running operating system.
package com.intellij.openapi.util;

public final class SystemInfoRt {
  public static final boolean isWindows = SystemInfo.isWindows;
}
