package com.jetbrains.swift.swiftpm.execution

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace

/**
 * The targets of the open Swift package, as its run configurations choose among them; [TestOnly]
 * offers only the test targets, for test run configurations.
 */
open class SwiftPackageManagerBuildConfigurationHelper(protected val project: Project) :
  CidrBuildConfigurationHelper<SwiftPackageManagerBuildConfiguration, SwiftPackageManagerBuildTarget>() {

  override fun getTargets(): List<SwiftPackageManagerBuildTarget> =
    SwiftPackageManagerWorkspace.getInstance(project).state?.targets?.values?.toList().orEmpty()

  class TestOnly(project: Project) : SwiftPackageManagerBuildConfigurationHelper(project) {
    override fun getTargets(): List<SwiftPackageManagerBuildTarget> = super.getTargets().filter { it.isTest }

    override fun getRunTargets(): List<SwiftPackageManagerBuildTarget> = getTargets()
  }
}
