package com.jetbrains.cidr.toolchains;

import com.intellij.util.system.OS;
import org.jetbrains.annotations.NotNull;

/**
 * The operating system of a host machine.
 */
public enum OSType {
  WIN, MAC, LINUX, FREEBSD, UNKNOWN;

  public static @NotNull OSType fromOS(@NotNull OS os) {
    return switch (os) {
      case Windows -> WIN;
      case macOS -> MAC;
      case Linux -> LINUX;
      case FreeBSD -> FREEBSD;
      default -> UNKNOWN;
    };
  }

  public @NotNull OS toOS() {
    return switch (this) {
      case WIN -> OS.Windows;
      case MAC -> OS.macOS;
      case LINUX -> OS.Linux;
      case FREEBSD -> OS.FreeBSD;
      case UNKNOWN -> OS.Other;
    };
  }
}
