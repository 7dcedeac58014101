package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ctest command line of a CMake build configuration.
 */
public final class CidrCTestCommandLineState {
  private CidrCTestCommandLineState() {
  }

  /** The parameters that select the configuration's tests, and those matching the pattern when one is given. */
  public static @NotNull List<String> getTestListParams(@Nullable String testPattern, @NotNull CMakeConfiguration configuration) {
    List<String> params = new ArrayList<>(List.of("-C", configuration.getBuildType()));
    if (testPattern != null) {
      params.add("-R");
      params.add(testPattern);
    }
    return params;
  }
}
