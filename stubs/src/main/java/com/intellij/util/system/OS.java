// Stand-in for the host platform's OS: the operating system families, and the one running.
package com.intellij.util.system;

import java.util.Locale;

public enum OS {
  Windows, macOS, Linux, FreeBSD, Other;

  public static final OS CURRENT = fromName(System.getProperty("os.name"));

  private static OS fromName(String name) {
    String lower = name == null ? "" : name.toLowerCase(Locale.ENGLISH);
    if (lower.startsWith("windows")) return Windows;
    if (lower.startsWith("mac")) return macOS;
    if (lower.startsWith("linux")) return Linux;
    if (lower.startsWith("freebsd")) return FreeBSD;
    return Other;
  }
}
