package com.jetbrains.cmake.completion;

import org.jetbrains.annotations.NotNull;

/**
 * C++ standards CMake knows by number in CMAKE_CXX_STANDARD.
 */
public enum CMakeRecognizedCPPLanguageStandard {
  CPP98("98"),
  CPP11("11"),
  CPP14("14"),
  CPP17("17"),
  CPP20("20");

  private final String myCMakeValue;

  CMakeRecognizedCPPLanguageStandard(@NotNull String cmakeValue) {
    myCMakeValue = cmakeValue;
  }

  /** The value CMake takes in CMAKE_CXX_STANDARD, e.g. "14". */
  public @NotNull String getCMakeValue() {
    return myCMakeValue;
  }

  /** The name shown in the wizard, e.g. "C++14". */
  public @NotNull String getDisplayString() {
    return "C++" + myCMakeValue;
  }
}
