/*
 * Lets each build system registered under EP_NAME report, per project, which build configurations
 * can be built and which cleaned; both has-checks default to fetching the full list and testing it
 * for emptiness.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildConfiguration

/**
 * Tells the build actions which build configurations of a project can be built and cleaned.
 */
interface CidrBuildConfigurationProvider {
  fun getBuildableConfigurations(project: Project): List<CidrBuildConfiguration>

  /**
   * A provider that overrides nothing here reports no cleanable configurations, so
   * hasCleanableConfigurations is false.
   */
  fun getCleanableConfigurations(project: Project): List<CidrBuildConfiguration> = emptyList()

  fun hasBuildableConfigurations(project: Project): Boolean = getBuildableConfigurations(project).isNotEmpty()

  fun hasCleanableConfigurations(project: Project): Boolean = getCleanableConfigurations(project).isNotEmpty()

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CidrBuildConfigurationProvider> = ExtensionPointName.create("cidr.buildConfigurationProvider")
  }
}
