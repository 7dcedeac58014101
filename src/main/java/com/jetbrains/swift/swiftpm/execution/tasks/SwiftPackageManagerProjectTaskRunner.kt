package com.jetbrains.swift.swiftpm.execution.tasks

import com.intellij.openapi.project.Project
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildConfiguration

/**
 * The project task runner of Swift packages: cleans go to [SwiftPackageManagerCleanTaskRunner],
 * builds of package targets and of whole modules to [SwiftPackageManagerBuildTaskRunner].
 */
class SwiftPackageManagerProjectTaskRunner : CidrProjectTaskRunner() {
  override fun getBuildSystemId(): String = "SwiftPM"

  override fun canRun(projectTask: ProjectTask): Boolean =
    when (projectTask) {
      is CidrCleanTask -> projectTask.buildConfiguration.externalSource == SwiftPackageManagerConstants.EXTERNAL_SOURCE
      is ProjectModelBuildTask<*> -> projectTask.buildableElement is SwiftPackageManagerBuildConfiguration
      else -> false
    }

  /** A module build is run only in a project with a loaded Swift package. */
  override fun canRun(project: Project, projectTask: ProjectTask): Boolean =
    if (projectTask is ModuleBuildTask) SwiftPackageManagerWorkspace.getInstance(project).hasSwiftPackageProject()
    else canRun(projectTask)

  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    when (task) {
      is CidrCleanTask -> SwiftPackageManagerCleanTaskRunner
      is ProjectModelBuildTask<*>, is ModuleBuildTask -> SwiftPackageManagerBuildTaskRunner
      else -> null
    }
}
