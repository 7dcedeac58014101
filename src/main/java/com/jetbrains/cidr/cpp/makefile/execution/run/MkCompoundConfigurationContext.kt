package com.jetbrains.cidr.cpp.makefile.execution.run

import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundConfigurationContext
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfiguration
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildConfigurationHelper
import com.jetbrains.cidr.execution.BuildConfigurationProblems
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData

/**
 * The context of native application configurations that run the make targets of a Makefile project.
 */
class MkCompoundConfigurationContext : CidrCompoundConfigurationContext {
  override val id: String = "MkCompoundConfigurationContext"

  /**
   * The build configuration the run configuration names among the project's make targets (the
   * target's default one when it names none); throws when the target or configuration is not found.
   */
  fun getBuildConfiguration(configuration: CidrCompoundRunConfiguration): MakefileBuildConfiguration {
    val helper = MakefileBuildConfigurationHelper(configuration.project)
    val data = configuration.targetAndConfigurationData
    val problems = BuildConfigurationProblems()
    if (BuildTargetAndConfigurationData.checkData(helper, data, problems)) {
      val target = helper.findTarget(data!!.target)
      helper.findConfiguration(target, data.configurationName)?.let { return it }
      val missing = if (target == null) helper.targetTitle else helper.configurationTitle
      problems.problems.add(CidrExecutionBundle.message("build.configuration.parameterNotSelected", missing))
    }
    throw BuildConfigurationProblemException(problems)
  }

  class BuildConfigurationProblemException(val problems: BuildConfigurationProblems) : Exception(problems.text)
}
