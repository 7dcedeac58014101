package com.jetbrains.swift.swiftpm.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ExecutableData
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace

/**
 * A run configuration of a Swift package target. It is valid while the workspace still knows its
 * target; [isModified] tells configurations the user changed from the ones the workspace created.
 */
abstract class SwiftPackageManagerRunConfigurationBase(
  project: Project,
  val factory: ConfigurationFactory,
  name: String
) : CidrRunConfiguration<SwiftPackageManagerBuildConfiguration, SwiftPackageManagerBuildTarget>(project, name) {

  var executableData: ExecutableData? = null

  var isModified: Boolean = false

  /**
   * The target of this configuration in the workspace state, or null when the state has no target
   * of that name.
   */
  fun findBuildTarget(): SwiftPackageManagerBuildTarget? {
    val targetName = targetAndConfigurationData?.target?.targetName ?: return null
    val state = SwiftPackageManagerWorkspace.getInstance(project).state ?: return null
    return state.targets.values.firstOrNull { it.name == targetName }
  }

  @Throws(RuntimeConfigurationException::class)
  override fun checkConfiguration() {
    val targetName = targetAndConfigurationData?.target?.targetName
      ?: throw RuntimeConfigurationException(SwiftPackageManagerBundle.message("run.configuration.target.not.selected"))
    if (findBuildTarget() == null) {
      throw RuntimeConfigurationException(SwiftPackageManagerBundle.message("run.configuration.target.not.found", targetName))
    }
  }
}
