/*
 * Builds the Quick test event processor on the shared XCTest event handling, tagged "ocunit", with
 * a model taken from the test object.
 */
package com.jetbrains.cidr.execution.testing.quick

import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject
import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonEventProcessor

class OCQuickEventProcessor private constructor(model: OCQuickTestModel) :
  XCTestCommonEventProcessor<OCQuickNodeData>(model, "ocunit") {

  companion object {
    @JvmStatic
    fun create(testObject: OCUnitTestObject, isAllTests: Boolean): OCQuickEventProcessor {
      val model = testObject.getTestModel(shouldSortTests(isAllTests), testObject.hasFocusedTests)
      // Throws ClassCastException unless the test object yields an OCQuickTestModel.
      return OCQuickEventProcessor(model as OCQuickTestModel)
    }
  }
}
