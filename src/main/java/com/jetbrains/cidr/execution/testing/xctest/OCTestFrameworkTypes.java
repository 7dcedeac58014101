/*
 * Two framework kinds, and only XCTEST supports running individual tests.
 */
package com.jetbrains.cidr.execution.testing.xctest;

public enum OCTestFrameworkTypes implements OCTestFrameworkType {
  XCTEST,
  QUICK;

  @Override
  public boolean isRunningIndividualTestsSupported() {
    return this == XCTEST;
  }
}
