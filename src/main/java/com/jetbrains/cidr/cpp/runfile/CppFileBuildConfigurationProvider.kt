/*
 * Offers the build configuration of the currently selected run configuration when that is a
 * CppFileRunConfiguration with a known target. Otherwise, including when nothing is selected, it
 * returns an empty list, so at most one entry is returned.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.RunManagerEx
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildConfigurationProvider

class CppFileBuildConfigurationProvider : CidrBuildConfigurationProvider {
  override fun getBuildableConfigurations(project: Project): List<CidrBuildConfiguration> {
    return (RunManagerEx.getInstanceEx(project)
              .selectedConfiguration
              ?.configuration as? CppFileRunConfiguration)
             ?.let { project.service<CppFileBuildTargetsService>().getTargetOrNullFor(it) }
             ?.buildConfiguration
             ?.let { listOf(it) }
           ?: emptyList()
  }
}
