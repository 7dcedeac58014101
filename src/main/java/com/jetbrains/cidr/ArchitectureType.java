package com.jetbrains.cidr;

import com.intellij.util.system.CpuArch;

import org.jetbrains.annotations.NotNull;

/**
 * The processor family of a build or debug target.
 */
public enum ArchitectureType {
  UNKNOWN,
  I386,
  X86_64,
  PPC,
  ARM64;

  @NotNull
  public static ArchitectureType forVmCpuArch(@NotNull CpuArch arch) {
    return switch (arch) {
      case X86 -> I386;
      case X86_64 -> X86_64;
      case ARM64 -> ARM64;
      default -> UNKNOWN;
    };
  }

  /**
   * The architecture's name as debuggers take it, e.g. "x86_64" or "arm64".
   */
  @NotNull
  public String getId() {
    return name().toLowerCase(java.util.Locale.ROOT);
  }
}
