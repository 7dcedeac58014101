/*
 * Supplies what identifies Catch tests: the header name "catch.hpp", the shared Catch test macro
 * names and the Catch run configuration type singleton that detected tests map to.
 */
package com.jetbrains.cidr.cpp.execution.testing.tcatch;

import com.jetbrains.cidr.execution.testing.CidrTestFrameworkDetector;
import com.jetbrains.cidr.execution.testing.tcatch.CidrCatchTestConstants;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CMakeCatchTestFrameworkDetector implements CidrTestFrameworkDetector {
  @Override
  @NotNull
  public CMakeCatchTestRunConfigurationType getTestConfigurationType() {
    return CMakeCatchTestRunConfigurationType.getInstance();
  }

  @NotNull
  @Override
  public String getTestHeaderName() {
    return "catch.hpp";
  }

  @NotNull
  @Override
  public Collection<String> getTestMacros() {
    // Returns the shared constant collection directly rather than building a new one.
    return CidrCatchTestConstants.CATCH_TEST_MACRO_NAMES;
  }
}
