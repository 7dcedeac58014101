/*
 * Wraps a CidrTestScopeElement and adds OCUnit data to it: the framework type, the build targets,
 * a focused-tests flag and four prebuilt test models. The models cover each combination of sorted
 * and filtered. Identity and PSI queries are forwarded to the wrapped scope, so this object
 * matches it in element, id, pattern and path.
 */
package com.jetbrains.cidr.execution.testing.xctest

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement
import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel.NodeData

class OCUnitTestObject(
  val type: OCTestFrameworkType,
  private val testModelSorted: XCTestCommonTestModel<out NodeData>?,
  private val testModelUnsorted: XCTestCommonTestModel<out NodeData>?,
  private val testModelSortedFiltered: XCTestCommonTestModel<out NodeData>?,
  private val testModelUnsortedFiltered: XCTestCommonTestModel<out NodeData>?,
  val targets: Set<CidrBuildTarget<out CidrBuildConfiguration>>,
  private val isSwiftTest: Boolean,
  val hasFocusedTests: Boolean,
  val scope: CidrTestScopeElement) : CidrTestScopeElement {

  /**
   * Puts the framework type's text in front of the inherited object text.
   */
  override fun toString(): String {
    return type.toString() + ": " + super.toString()
  }

  /**
   * Pattern-like scopes keep their own configuration name. Otherwise the name is built from the
   * suite and test names, with the Swift flag passed along so the helper can apply its naming
   * rules.
   */
  override fun getConfigurationName(): String? =
    if (scope.isPatternLike) scope.configurationName
    else OCTestCommonUtil.getConfigurationName(scope.suiteName, scope.testName, isSwiftTest)

  /**
   * Picks one of four models from the two flags; for example, sorted=true and filtered=false
   * returns testModelSorted. Any of the four may be null.
   */
  fun getTestModel(sorted:Boolean, filtered:Boolean): XCTestCommonTestModel<out NodeData>? =
    if (sorted && filtered) testModelSortedFiltered
    else if (sorted && !filtered) testModelSorted
    else if (!sorted && filtered) testModelUnsortedFiltered
    else testModelUnsorted

  /**
   * This and the accessors below return the scope's values unchanged.
   */
  override fun getElement(): PsiElement = scope.element

  override fun getId(): String? = scope.id

  override fun getPattern(): String = scope.pattern

  override fun getSuiteName(): String? = scope.suiteName

  override fun getTestName(): String? = scope.testName

  override fun getTestPath(): String = scope.testPath

  override fun isPatternLike(): Boolean = scope.isPatternLike

  override fun isTest(): Boolean = scope.isTest
}
