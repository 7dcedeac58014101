/*
 * Gathers the parts of an OCUnitTestObject. The framework type, targets, Swift flag and scope are
 * fixed at construction, while four optional test models and a focused-tests flag are mutable
 * properties that callers set afterwards. build passes all of them unchanged to the
 * OCUnitTestObject constructor, so these properties must be set before it is called.
 */
package com.jetbrains.cidr.execution.testing.xctest

import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.testing.CidrTestLog
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement
import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel.NodeData

class OCUnitTestObjectBuilder(
  val type: OCTestFrameworkType,
  val targets: Set<CidrBuildTarget<out CidrBuildConfiguration>>,
  val isSwiftTest: Boolean,
  val scope: CidrTestScopeElement
) {
  /**
   * Any model left null is passed on as null, and for XCTest all four must stay null.
   */
  var testModelSorted: XCTestCommonTestModel<out NodeData>? = null
  var testModelUnsorted: XCTestCommonTestModel<out NodeData>? = null
  var testModelSortedFiltered: XCTestCommonTestModel<out NodeData>? = null
  var testModelUnsortedFiltered: XCTestCommonTestModel<out NodeData>? = null
  /**
   * This stays false unless a caller sets it before build.
   */
  var hasFocusedTests = false

  /**
   * For any type other than XCTEST the check always holds; for XCTEST it holds only when all four
   * model fields are null.
   */
  fun build(): OCUnitTestObject {
    // XCTest objects are expected to be built without any test models
    CidrTestLog.LOG.assertTrue(
      type !== OCTestFrameworkTypes.XCTEST || testModelSorted == null && testModelUnsorted == null
      && testModelSortedFiltered == null && testModelUnsortedFiltered == null
    )

    return OCUnitTestObject(
      type,
      testModelSorted,
      testModelUnsorted,
      testModelSortedFiltered,
      testModelUnsortedFiltered,
      targets,
      isSwiftTest,
      hasFocusedTests,
      scope
    )
  }
}
