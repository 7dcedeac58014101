// Stand-in for the host platform's CpuArch: processor architectures, and the one running.
package com.intellij.util.system;

public enum CpuArch {
  X86, X86_64, ARM32, ARM64, OTHER, UNKNOWN;

  public static final CpuArch CURRENT = fromName(System.getProperty("os.arch", ""));

  private static CpuArch fromName(String arch) {
    return switch (arch) {
      case "x86", "i386", "i686" -> X86;
      case "amd64", "x86_64" -> X86_64;
      case "aarch64", "arm64" -> ARM64;
      case "arm" -> ARM32;
      case "" -> UNKNOWN;
      default -> OTHER;
    };
  }

  public static boolean isArm64() {
    return CURRENT == ARM64;
  }
}
