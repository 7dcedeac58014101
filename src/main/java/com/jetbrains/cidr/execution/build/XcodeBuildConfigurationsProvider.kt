/*
 * Tells the build machinery which configurations can be built for a project: just the one
 * currently selected.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.openapi.project.Project
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.execution.BuildConfigurationManager
import com.jetbrains.cidr.execution.CidrBuildConfiguration

class XcodeBuildConfigurationsProvider : CidrBuildConfigurationProvider {

  override fun getBuildableConfigurations(project: Project): List<CidrBuildConfiguration> {
    val buildConfigurationManager = BuildConfigurationManager.getInstance(project)
    // Gives a one-element list, or an empty list when no configuration is selected.
    return ContainerUtil.createMaybeSingletonList(buildConfigurationManager.selectedConfiguration)
  }

}
