/*
 * Provides the settings editor for package manager test run configurations, built on the shared
 * OCUnit editor with the package manager unit test framework. It changes only suite-name
 * validation. A typed suite counts as valid when the framework can resolve it to at least one test
 * object in the project. An empty suite field is always accepted.
 */
package com.jetbrains.swift.swiftpm.execution.testing

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkBase
import com.jetbrains.cidr.execution.testing.xctest.OCTestCommonUtil
import com.jetbrains.cidr.execution.testing.xctest.OCUnitRunConfigurationEditor
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildConfiguration
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildConfigurationHelper
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget

class SwiftPackageManagerTestRunConfigurationSettingsEditor(
  project: Project,
  helper: SwiftPackageManagerBuildConfigurationHelper.TestOnly
):
  OCUnitRunConfigurationEditor<SwiftPackageManagerBuildConfiguration,SwiftPackageManagerBuildTarget,SwiftPackageManagerTestRunConfiguration,SwiftPackageManagerBuildConfigurationHelper.TestOnly>(
    project, helper, SwiftPackageManagerUnitTestFramework.getInstance()) {
  /**
   * The suite-name check is evaluated through CidrTestFrameworkBase.getFromSymbols with the
   * project and a Computable, and its result is returned.
   */
  override fun isValidSuiteName(): Boolean {
    return CidrTestFrameworkBase.getFromSymbols(true, myProject, Computable {
      // A null suite text means no suite was entered, which is treated as valid.
      val suiteName = testSuiteText ?: return@Computable true
      // The suite name is turned into a location without a test name, and the suite is valid only
      // if that location yields a non-empty list of test objects.
      SwiftPackageManagerUnitTestFramework.getInstance().collectTestObjects(OCTestCommonUtil.getLocation(suiteName, null), myProject, null).isNotEmpty()
    })
  }
}
