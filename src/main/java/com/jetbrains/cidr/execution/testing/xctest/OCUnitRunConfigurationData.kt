/*
 * Validates an OCUnit test run configuration by checking that the chosen suite or test exists in
 * the symbol data. Subclasses supply the lookup through collectTestObjects, which checkData runs
 * inside CidrTestFrameworkBase.getFromSymbols. A missing target becomes a
 * RuntimeConfigurationException carrying a localized message.
 */
package com.jetbrains.cidr.execution.testing.xctest

import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.project.IndexNotReadyException
import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkBase
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationEditorWithLWValidation

abstract class OCUnitRunConfigurationData<CONFIGURATION : CidrTestRunConfiguration>(configuration: CONFIGURATION) :
  CidrTestRunConfigurationData<CONFIGURATION>(configuration) {

  @Throws(RuntimeConfigurationException::class)
  override fun checkData() {
    val project = myConfiguration.project

    // Pattern mode names no single suite or test, so there is nothing to look up.
    if (myTestMode == CidrTestRunConfigurationData.Mode.PATTERN) return

    if (myTestSuite == null) return

    // With lightweight validation on, the symbol lookup is skipped entirely.
    if (CidrTestRunConfigurationEditorWithLWValidation.isLWValidationOn(project)) return

    // The block yields null when the target exists or an error message when it doesn't; null is
    // also the default that getFromSymbols is given.
    val error = CidrTestFrameworkBase.getFromSymbols(null, project) {
      val location = OCTestCommonUtil.getLocation(myTestSuite, myTestName)
      if (collectTestObjects(location).isNotEmpty()) return@getFromSymbols null

      // A null test name means the whole suite was chosen, so the suite-not-found message is used
      // instead of the test-not-found one.
      if (myTestName == null) CidrExecutionBundle.message("test.suiteNotFound", myTestSuite!!)
      else CidrExecutionBundle.message("test.testNotFound", formatTestMethod())
    }
    if (error != null) throw RuntimeConfigurationException(error)
  }

  /**
   * Implementations may throw IndexNotReadyException while indexes are still being built.
   */
  @Throws(IndexNotReadyException::class)
  abstract fun collectTestObjects(pathToFind: String): Collection<OCUnitTestObject>
}
