package com.jetbrains.cidr.meson.execution.build

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.meson.instance.MesonCommand
import java.nio.file.Path

/**
 * Runs one meson [command] of a profile, as a build task: in [directory] when given, else in the build directory.
 */
class MesonCustomCommandTaskRunner(
  buildConfiguration: MesonBuildConfiguration,
  private val command: MesonCommand,
  override val taskName: String,
  override val buildTaskType: CidrBuildTaskType?,
  override val progressTitle: String,
  override val taskDescription: String,
  directory: Path? = null,
) : MesonAbstractProjectTaskRunner<MesonBuildConfiguration>(buildConfiguration) {
  override val workingDir: Path = directory ?: buildConfiguration.buildDir

  override fun getCommand(project: Project): MesonCommand = command
}
