/*
 * Runs IDE build tasks for a Swift package. A full rebuild is expanded into a clean task followed
 * by the normal build, and each build task becomes a SwiftPackageManagerBuild call. The result of
 * that call is bridged into a promise that the task framework waits on. Module builds compile the
 * whole package from the workspace's project directory into its build root, while project-model
 * builds compile one configuration. Other task kinds, and module builds with no loaded package,
 * resolve to ABORTED at once.
 */
package com.jetbrains.swift.swiftpm.execution.tasks

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.execution.build.CidrBuildUtil
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuild
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildConfiguration
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

object SwiftPackageManagerBuildTaskRunner : CidrTaskRunner {
    /**
     * For incremental builds and for any non-module task, the inherited expansion is returned
     * untouched.
     */
    override fun expandTask(task: ProjectTask): List<ProjectTask> {
        // A full (non-incremental) module build cleans first
        if (task is ModuleBuildTask && !task.isIncrementalBuild) {
            // The clean task is listed first so that it precedes the build; it carries only the
            // project, not the module.
            return listOf(SwiftPackageManagerCleanTask(task.module.project)) + super.expandTask(task)
        }
        return super.expandTask(task)
    }

    override fun executeTask(project: Project,
                             task: ProjectTask,
                             sessionId: Any,
                             context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
        val buildResult = when (task) {
            is ModuleBuildTask -> {
                // Without a loaded package project there is nothing to build, so the task is
                // aborted immediately.
                val workspace = (SwiftPackageManagerWorkspace.getInstance(project).swiftPackageProject)
                                        ?: return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
                SwiftPackageManagerBuild.buildAll(
                        project,
                        VfsUtil.virtualToIoFile(workspace.projectDir),
                        workspace.buildRoot.absolutePath)
            }
            is ProjectModelBuildTask<*> -> {
                // Assumes every project-model task reaching here carries a
                // SwiftPackageManagerBuildConfiguration; any other element makes this cast throw.
                val buildConfiguration = task.buildableElement as SwiftPackageManagerBuildConfiguration
                SwiftPackageManagerBuild.build(project, buildConfiguration)
            }
            else -> return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
        }

        // The promise is handed to handleProjectTaskResults, which settles it from the build
        // result; the same object is returned to the caller.
        val promise = AsyncPromise<ProjectTaskRunner.Result>()
        CidrBuildUtil.handleProjectTaskResults(buildResult, promise)
        return promise
    }
}
