package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ModuleFilesBuildTask
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeExplicitTargetConfiguration
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.nio.file.Path

/**
 * The project task runner of CMake projects: cleans go to [CMakeCleanTaskRunner], builds of CMake
 * configurations and of whole modules to [CMakeBuildTaskRunner], and the compile of single files to
 * the compiler of their resolve configuration.
 */
class CMakeProjectTaskRunner : CLionCompileResolveConfigurationTaskRunner() {
  override fun getBuildSystemId(): String = "CMake"

  override fun canRun(projectTask: ProjectTask): Boolean =
    when (projectTask) {
      is ModuleFilesBuildTask -> super.canRun(projectTask)
      is CidrCleanTask -> projectTask.buildConfiguration is CMakeConfiguration
      is ProjectModelBuildTask<*> -> projectTask.buildableElement.let { it is CMakeConfiguration || it is CMakeExplicitTargetConfiguration }
      else -> false
    }

  /** A module build, or a compile of its files, is run only in a project whose CMake model is loaded. */
  override fun canRun(project: Project, projectTask: ProjectTask): Boolean =
    if (projectTask is ModuleBuildTask) canRun(project) && (projectTask !is ModuleFilesBuildTask || canRun(projectTask))
    else canRun(projectTask)

  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    when (task) {
      is CidrCleanTask -> CMakeCleanTaskRunner
      is ModuleFilesBuildTask -> super.runnerForTask(task, project)
      is ProjectModelBuildTask<*>, is ModuleBuildTask -> CMakeBuildTaskRunner
      else -> null
    }

  /** The model is loaded, so that the project's files have resolve configurations. */
  override fun canRun(project: Project): Boolean = CMakeWorkspace.getInstance(project).modelTargets.isNotEmpty()

  override fun projectDir(project: Project): Path = CMakeWorkspace.getInstance(project).projectPath

  /** The environment of the profile [configuration] was generated for; the first profile's when it has none. */
  override fun environment(project: Project, configuration: OCResolveConfiguration): CPPEnvironment = CMakeWorkspace.getInstance(project).let { workspace ->
    workspace.getCMakeConfigurationFor(configuration)?.let { workspace.getProfileInfoFor(it) }?.environment ?: workspace.environment.firstOrNull()
  } ?: throw ExecutionException(CLionCMakeBundle.message("cmake.build.project.noProfileError.message"))

  override fun externalSource(project: Project): ProjectModelExternalSource = externalSource

  companion object {
    private val externalSource = object : ProjectModelExternalSource {
      override fun getDisplayName(): String = "CMake"

      override fun getId(): String = "CMake"
    }
  }
}
