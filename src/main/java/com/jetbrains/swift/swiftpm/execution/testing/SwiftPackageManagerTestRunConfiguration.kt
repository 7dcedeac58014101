/*
 * Restricts the base check to test targets and gives the editor a target list filtered to tests,
 * so the chooser and the check agree.
 */
package com.jetbrains.swift.swiftpm.execution.testing

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildConfigurationHelper
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerRunConfigurationBase

/**
 * Runs the tests of a test target of a Swift package.
 */
class SwiftPackageManagerTestRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) :
  SwiftPackageManagerRunConfigurationBase(project, factory, name) {

  /**
   * The base check runs first, so a missing target reports not-found rather than not-test.
   */
  override fun checkConfiguration() {
    super.checkConfiguration()
    if (findBuildTarget()?.isTest != true) {
      throw RuntimeConfigurationException(SwiftPackageManagerBundle.message("run.configuration.target.not.test", name))
    }
  }

  /**
   * TestOnly limits the targets the editor offers to those whose type is TEST.
   */
  override fun getConfigurationEditor(): SettingsEditor<SwiftPackageManagerTestRunConfiguration> =
    SwiftPackageManagerTestRunConfigurationSettingsEditor(project, SwiftPackageManagerBuildConfigurationHelper.TestOnly(project))
}
