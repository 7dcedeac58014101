package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeExplicitTargetConfiguration
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask

/**
 * The project task runner of CMake projects: cleans go to [CMakeCleanTaskRunner], builds of CMake
 * configurations and of whole modules to [CMakeBuildTaskRunner].
 */
class CMakeProjectTaskRunner : CidrProjectTaskRunner() {
  override fun getBuildSystemId(): String = "CMake"

  override fun canRun(projectTask: ProjectTask): Boolean =
    when (projectTask) {
      is CidrCleanTask -> projectTask.buildConfiguration is CMakeConfiguration
      is ProjectModelBuildTask<*> -> projectTask.buildableElement.let { it is CMakeConfiguration || it is CMakeExplicitTargetConfiguration }
      else -> false
    }

  /** A module build is run only in a project whose CMake model is loaded. */
  override fun canRun(project: Project, projectTask: ProjectTask): Boolean =
    if (projectTask is ModuleBuildTask) CMakeWorkspace.getInstance(project).modelTargets.isNotEmpty()
    else canRun(projectTask)

  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    when (task) {
      is CidrCleanTask -> CMakeCleanTaskRunner
      is ProjectModelBuildTask<*>, is ModuleBuildTask -> CMakeBuildTaskRunner
      else -> null
    }
}
