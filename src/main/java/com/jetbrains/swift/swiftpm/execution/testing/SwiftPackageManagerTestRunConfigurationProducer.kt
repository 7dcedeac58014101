/*
 * Produces Swift Package Manager test run configurations through the shared CIDR test producer.
 * The producer is wired to the package manager target binder and to the registered
 * SwiftPackageManagerUnitTestFramework instance. New configurations come from the test
 * configuration type's factory, and targets are accepted only when they are marked as tests.
 */
package com.jetbrains.swift.swiftpm.execution.testing

import com.intellij.execution.configurations.ConfigurationFactory
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationProducer
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject
import com.jetbrains.cidr.lang.OCTestFramework
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildConfiguration
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerTargetRunConfigurationBinder

class SwiftPackageManagerTestRunConfigurationProducer :
  CidrTestWithScopeElementsRunConfigurationProducer<SwiftPackageManagerBuildConfiguration,SwiftPackageManagerBuildTarget,SwiftPackageManagerTestRunConfiguration,OCUnitTestObject>(
    SwiftPackageManagerTargetRunConfigurationBinder, OCTestFramework.getInstance(
      SwiftPackageManagerUnitTestFramework::class.java
    )) {
  /**
   * New configurations are created by the factory of the singleton test run configuration type.
   */
  override fun getConfigurationFactory(): ConfigurationFactory {
    return SwiftPackageManagerTestRunConfigurationType.getInstance().factory
  }

  /**
   * Targets whose isTest flag is false are rejected, so only test targets get a test
   * configuration.
   */
  override fun isTestTarget(target: SwiftPackageManagerBuildTarget): Boolean {
    return target.isTest
  }
}
