/*
 * Narrows the base check to executable targets, so a run configuration left pointing at a library
 * or test target is rejected before it runs.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.project.Project
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle

/**
 * Runs an executable target of a Swift package.
 */
class SwiftPackageManagerRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) :
  SwiftPackageManagerRunConfigurationBase(project, factory, name) {

  override fun checkConfiguration() {
    super.checkConfiguration()
    // A null target also fails this test, though the base check has already rejected that case.
    if (findBuildTarget()?.isExecutable != true) {
      throw RuntimeConfigurationException(SwiftPackageManagerBundle.message("run.configuration.target.not.executable", name))
    }
  }
}
