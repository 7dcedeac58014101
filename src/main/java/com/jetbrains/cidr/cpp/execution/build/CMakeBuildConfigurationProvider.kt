package com.jetbrains.cidr.cpp.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildConfigurationProvider

/**
 * The build actions' CMake configurations: at most one, the configuration that the selected CMake
 * application configuration builds on the active execution target.
 */
class CMakeBuildConfigurationProvider : CidrBuildConfigurationProvider {
  override fun getBuildableConfigurations(project: Project): List<CidrBuildConfiguration> =
    listOfNotNull(CMakeAppRunConfiguration.getSelectedBuildAndRunConfigurations(project)?.buildConfiguration)

  override fun getCleanableConfigurations(project: Project): List<CidrBuildConfiguration> = getBuildableConfigurations(project)
}
