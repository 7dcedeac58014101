package com.jetbrains.swift.swiftpm

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment.PrepareFor
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerEnvironmentConfigurator

/**
 * A tool environment which configures the [GeneralCommandLine] with the Swift Package Manager environment.
 */
class WorkspaceToolEnvironment : CidrToolEnvironment() {
  /**
   * Every command line gets the same package manager setup; prepareFor is ignored, so builds, runs
   * and other uses are configured alike.
   */
  override fun prepare(cl: GeneralCommandLine, prepareFor: PrepareFor) {
    SwiftPackageManagerEnvironmentConfigurator.configure(cl)
  }
}
