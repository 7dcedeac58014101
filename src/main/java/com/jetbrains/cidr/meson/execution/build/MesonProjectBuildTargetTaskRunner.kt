/*
 * Runs a Meson compile of one target for a single build configuration. The base runner holds the
 * configuration, and this class supplies the task name, progress title and description. getCommand
 * builds a Compile command from the configuration's target name and its build options for the
 * given project.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.CidrRunnerBundle
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.instance.MesonCommand

class MesonProjectBuildTargetTaskRunner(buildConfiguration: MesonBuildTargetConfiguration) :
		MesonAbstractBuildProjectTaskRunner<MesonBuildTargetConfiguration>(buildConfiguration) {
	/**
	 * taskName and progressTitle use the same message, filled with the profile name and then the
	 * target name.
	 */
	override val taskName: String =
		MesonBundle.message("execution.build.task.target", buildConfiguration.profileName, buildConfiguration.targetName)

	override val buildTaskType: CidrBuildTaskType = CidrBuildTaskType.BUILD

	override val progressTitle: String =
		MesonBundle.message("execution.build.task.target", buildConfiguration.profileName, buildConfiguration.targetName)

	override fun getCommand(project: Project): MesonCommand {
		return MesonCommand.Compile(buildConfiguration.targetName, buildConfiguration.buildOptions(project))
	}

	override val taskDescription: String get() {
		// Display names longer than 40 characters are cut to 40 with an ellipsis and no kept
		// suffix, so a 60-character name keeps only its start.
		val target = StringUtil.shortenTextWithEllipsis(buildConfiguration.getDisplayName(), 40, 0)
		return CLionBuildUtil.buildDescription(null, CidrRunnerBundle.message("task.execution.build"), target, null as String?)
	}
}
