/*
 * Supplies the build and clean configurations for the selected run configuration, but only when it
 * is a compound configuration with the Makefile context id. getSelectedBuildConfiguration does the
 * check and asks MkCompoundConfigurationContext for the configuration. Clean requests reuse the
 * same lookup, so both lists hold at most one entry.
 */
package com.jetbrains.cidr.cpp.makefile.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.run.MkCompoundConfigurationContext
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrRunConfigurationUtil
import com.jetbrains.cidr.execution.build.CidrBuildConfigurationProvider

class MakefileBuildConfigurationProvider : CidrBuildConfigurationProvider {
  override fun getBuildableConfigurations(project: Project): List<CidrBuildConfiguration> {
    val buildConfiguration = getSelectedBuildConfiguration(project)
    // Empty when no Makefile configuration is selected, otherwise a list of one.
    return listOfNotNull(buildConfiguration)
  }

  override fun getCleanableConfigurations(project: Project) = getBuildableConfigurations(project)

  private fun getSelectedBuildConfiguration(project: Project) : MakefileBuildConfiguration? {
    // When no compound run configuration is returned, the lookup ends with no configuration.
    val selectedConfiguration = CidrRunConfigurationUtil.getSelectedRunConfiguration(project, CidrCompoundRunConfiguration::class.java) ?: return null

    // A null context also fails this comparison, so compound configurations without a context are
    // ignored too.
    if (selectedConfiguration.context?.id != "MkCompoundConfigurationContext") {
      return null
    }

    // A new context is created for each lookup. A BuildConfigurationProblemException becomes null,
    // so a misconfigured selection gives an empty list instead of an error.
    return try {
      MkCompoundConfigurationContext().getBuildConfiguration(selectedConfiguration)
    } catch (ex : MkCompoundConfigurationContext.BuildConfigurationProblemException) {
      null
    }
  }
}
