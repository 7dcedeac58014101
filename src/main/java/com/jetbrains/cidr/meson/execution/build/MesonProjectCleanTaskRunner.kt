/*
 * Runs Meson clean for any MesonBuildConfiguration. It extends MesonAbstractProjectTaskRunner, not
 * the MesonAbstractBuildProjectTaskRunner the compile runners use. The task type is CLEAN, and the
 * names and progress title carry the profile name.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.instance.MesonCommand

class MesonProjectCleanTaskRunner(buildConfiguration: MesonBuildConfiguration) :
		MesonAbstractProjectTaskRunner<MesonBuildConfiguration>(buildConfiguration) {
	override val taskName: String = MesonBundle.message("execution.clean.task.name", buildConfiguration.profileName)

	override val buildTaskType: CidrBuildTaskType = CidrBuildTaskType.CLEAN

	override val progressTitle: String = MesonBundle.message("execution.clean.task.name", buildConfiguration.profileName)

	/**
	 * Ignores both the project and the configuration, so every clean uses the same
	 * MesonCommand.Clean object.
	 */
	override fun getCommand(project: Project): MesonCommand {
		return MesonCommand.Clean
	}

	override val taskDescription: String get() {
		return CLionBuildUtil.buildDescription(null, CidrExecutionBundle.message("action.Clean.text"), null as String?, null as String?)
	}
}
