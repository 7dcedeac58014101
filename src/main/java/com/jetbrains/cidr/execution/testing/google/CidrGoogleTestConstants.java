package com.jetbrains.cidr.execution.testing.google;

import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NonNls;

/**
 * Names the Google Test support recognises.
 */
public final class CidrGoogleTestConstants {
  @NonNls public static final String GOOGLE_TEST_HEADER_NAME = "gtest.h";

  /**
   * The macros that define a test; each takes the suite name, then the test name.
   */
  @NonNls public static final Set<String> GOOGLE_TEST_MACRO_NAMES =
    ContainerUtil.immutableSet("TEST", "TEST_F", "TEST_P", "TYPED_TEST", "TYPED_TEST_P", "GTEST_TEST");

  private CidrGoogleTestConstants() {
  }
}
