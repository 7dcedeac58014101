package com.jetbrains.cidr.lang.toolchains;

/**
 * Compiler switches of a command line; {@link Format} names how a command line string is quoted.
 */
public final class CidrCompilerSwitches {
  private CidrCompilerSwitches() {
  }

  public enum Format {
    /** Split on whitespace only; quotes and backslashes are kept as they are. */
    RAW,
    /** POSIX shell quoting: single quotes, double quotes and backslash escapes. */
    BASH_SHELL,
    /** Windows command line quoting: double quotes, backslashes escape only quotes. */
    WINDOWS_SHELL
  }
}
