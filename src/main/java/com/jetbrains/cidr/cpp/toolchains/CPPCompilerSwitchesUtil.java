package com.jetbrains.cidr.cpp.toolchains;

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import org.jetbrains.annotations.NotNull;

/**
 * Compiler switches as a toolchain environment writes them.
 */
public final class CPPCompilerSwitchesUtil {
  private CPPCompilerSwitchesUtil() {
  }

  /**
   * The quoting rules command lines of this environment are split with.
   */
  public static @NotNull CidrCompilerSwitches.Format getFlagsFormat(@NotNull CPPEnvironment environment) {
    return environment.getFlagsFormat();
  }
}
