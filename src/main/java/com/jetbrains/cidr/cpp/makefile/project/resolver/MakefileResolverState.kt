package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAware
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.io.File
import java.nio.file.Path

/**
 * What one load of a Makefile project works with: the task, the project and its directory, the settings and
 * policy, the toolchain environment, and the commands stored by the previous load.
 */
class MakefileResolverState(
  val taskId: ExternalSystemTaskId,
  val projectPath: Path,
  val project: Project,
  val executionSettings: MakefileExecutionSettings,
  val resolverPolicy: MkProjectResolverPolicy,
  val listener: ExternalSystemTaskNotificationListener,
  override val environment: CPPEnvironment,
  snapshot: Map<File, CPPCommandObject>,
  val progressIndicator: ProgressIndicator?,
) : MkEnvironmentAware {
  val commandsMerger: MkCommandsMerger = MkCommandsMerger(snapshot)
}
