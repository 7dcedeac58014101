/*
 * Constants for recognising Catch tests: the header name, the macros that define a test, and the
 * name used for a test object that has no test name.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NonNls;

/**
 * Names the Catch support recognises.
 */
public final class CidrCatchTestConstants {
  @NonNls public static final String CATCH_HEADER_NAME = "catch.hpp";

  /**
   * Each macro is listed both bare and with the CATCH_ prefix, so code using either spelling is
   * found.
   */
  @NonNls public static final Set<String> CATCH_TEST_MACRO_NAMES = ContainerUtil.immutableSet(
    "SCENARIO", "SCENARIO_METHOD",
    "TEST_CASE", "TEST_CASE_METHOD", "METHOD_AS_TEST_CASE", "REGISTER_TEST_CASE", "ANON_TEST_CASE",

    "CATCH_SCENARIO", "CATCH_SCENARIO_METHOD",
    "CATCH_TEST_CASE", "CATCH_TEST_CASE_METHOD", "CATCH_METHOD_AS_TEST_CASE", "CATCH_REGISTER_TEST_CASE", "CATCH_ANON_TEST_CASE");

  /**
   * CidrCatchTestElements uses this as the test path when a test object that is not a virtual path
   * holder has a null test name.
   */
  @NonNls public static final String NULL_TEST_PRESENTATION_NAME = "Anonymous test case *";

  private CidrCatchTestConstants() {
  }
}
