/*
 * Handles builds for the build system named by ID: it decides which tasks it accepts and which
 * runner carries them out. Single-file compiles go to a new CompDBCompileTaskRunner, and module
 * and project-model builds go to CompDBExternalTaskRunner. The project-level check also needs the
 * workspace to be initialized, and a missing workspace answers false.
 */
package com.jetbrains.cidr.cpp.compdb.execution.tasks

import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ModuleFilesBuildTask
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.lang.OCFileTypeHelpers

class CompDBProjectTaskRunner : CidrProjectTaskRunner() {
  override fun getBuildSystemId(): String = ID.id

  override fun canRun(project: Project, projectTask: ProjectTask): Boolean {
    val workspace = CompDBWorkspace.getInstance(project) ?: return false
    return workspace.isInitialized && canRun(projectTask)
  }

  override fun canRun(task: ProjectTask): Boolean =
    when (task) {
      is ModuleFilesBuildTask -> {
        val files = task.files

        // One bad file rejects the whole task. For [a.c, notes.txt], notes.txt is neither a source
        // nor a header by name, so the result is false, and any directory in the list also gives
        // false.
        when {
          files.isEmpty() -> false
          files.any { it.isDirectory || (!OCFileTypeHelpers.isSourceFile(it.name) && !OCFileTypeHelpers.isHeaderFile(it.name)) } -> false
          else -> ExternalSystemApiUtil.isExternalSystemAwareModule(ID, task.module)
        }
      }
      is ModuleBuildTask -> {
        when {
          // The module must be linked to ID before the external runner's deeper check is asked.
          !ExternalSystemApiUtil.isExternalSystemAwareModule(ID, task.module) -> false
          else -> CompDBExternalTaskRunner.canExecute(task)
        }
      }
      else -> false
    }

  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    when (task) {
      is ModuleFilesBuildTask -> CompDBCompileTaskRunner()
      is ModuleBuildTask -> CompDBExternalTaskRunner
      is ProjectModelBuildTask<*> -> CompDBExternalTaskRunner
      else -> {
        // Any other task type is logged as an error, and no runner is returned.
        CompDBLog.LOG.error("Unexpected project task type: ${task.presentableName}")
        null
      }
    }
}
