/*
 * Builds the event processor for Kiwi test runs. It fetches the test object's model, sorted or not
 * according to shouldSortTests(allTests), asserts that the model exists, and passes it with the
 * "ocunit" tag to the shared XCTest processor.
 */
package com.jetbrains.cidr.execution.testing.kiwi;

import com.jetbrains.cidr.execution.testing.CidrTestLog;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonEventProcessor;

import org.jetbrains.annotations.NotNull;

public final class OCKiwiEventProcessor extends XCTestCommonEventProcessor<OCKiwiTestNodeData>{
  @NotNull
  public static OCKiwiEventProcessor create(@NotNull OCUnitTestObject testObject, boolean allTests) {
    final OCKiwiTestModel model = (OCKiwiTestModel)testObject.getTestModel(shouldSortTests(allTests), false);
    CidrTestLog.LOG.assertTrue(model != null);
    return new OCKiwiEventProcessor(model);
  }

  private OCKiwiEventProcessor(@NotNull OCKiwiTestModel model) {
    super(model, "ocunit");
  }
}
