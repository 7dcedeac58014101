package com.jetbrains.cidr.toolchains;

import com.intellij.util.system.OS;
import org.jetbrains.annotations.NotNull;

/**
 * The operating system family of a host, as the toolchains tell them apart.
 */
public enum OSType {
  WIN, MAC, LINUX;

  public static @NotNull OSType getCurrent() {
    return fromOS(OS.CURRENT);
  }

  public static @NotNull OSType fromOS(@NotNull OS os) {
    return switch (os) {
      case Windows -> WIN;
      case macOS -> MAC;
      default -> LINUX;
    };
  }

  public @NotNull OS toOS() {
    return switch (this) {
      case WIN -> OS.Windows;
      case MAC -> OS.macOS;
      case LINUX -> OS.Linux;
    };
  }
}
