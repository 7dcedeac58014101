// Stand-in for the host platform's OS: the operating system families.
package com.intellij.util.system;

public enum OS {
  Windows, macOS, Linux, FreeBSD, Other;

  public static final OS CURRENT = fromName(System.getProperty("os.name"));

  public static OS fromName(String name) {
    String n = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
    if (n.startsWith("windows")) return Windows;
    if (n.startsWith("mac")) return macOS;
    if (n.startsWith("linux")) return Linux;
    if (n.startsWith("freebsd")) return FreeBSD;
    return Other;
  }
}
