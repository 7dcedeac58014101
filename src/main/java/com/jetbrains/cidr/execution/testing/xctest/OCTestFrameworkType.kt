/*
 * Marks a test framework kind by whether single tests can run alone.
 */
package com.jetbrains.cidr.execution.testing.xctest

interface OCTestFrameworkType {
  val isRunningIndividualTestsSupported: Boolean
}
