/*
 * Runs a Meson compile of the whole project for a build-all configuration. getCommand passes only
 * build options to Compile, and the description names no target. The task name and progress title
 * both show just the profile name.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.CidrRunnerBundle
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.instance.MesonCommand

class MesonProjectBuildTaskRunner(buildConfiguration: MesonBuildAllConfiguration) :
		MesonAbstractBuildProjectTaskRunner<MesonBuildAllConfiguration>(buildConfiguration) {
	override val taskName: String = MesonBundle.message("execution.build.task.name", buildConfiguration.profileName)

	override val buildTaskType: CidrBuildTaskType = CidrBuildTaskType.BUILD

	override val progressTitle: String = MesonBundle.message("execution.build.task.name", buildConfiguration.profileName)

	override fun getCommand(project: Project): MesonCommand {
		// no target given: the whole project is compiled
		return MesonCommand.Compile(buildOptions = buildConfiguration.buildOptions(project))
	}

	/**
	 * Both trailing arguments are null, so, unlike the single-target runner, no target text is
	 * added to the description.
	 */
	override val taskDescription: String get() {
		return CLionBuildUtil.buildDescription(null, CidrRunnerBundle.message("task.execution.build"), null as String?, null as String?)
	}
}
