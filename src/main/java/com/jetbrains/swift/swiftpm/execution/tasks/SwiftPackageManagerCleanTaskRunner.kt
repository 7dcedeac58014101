/*
 * Executes clean tasks for a Swift package. Any CidrCleanTask triggers
 * SwiftPackageManagerBuild.clean for the project, and the outcome passes through CidrBuildUtil
 * into the promise returned to the task framework. Other tasks resolve to ABORTED immediately.
 */
package com.jetbrains.swift.swiftpm.execution.tasks

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.execution.build.CidrBuildUtil
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTask
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuild
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

object SwiftPackageManagerCleanTaskRunner : CidrTaskRunner {
    override fun executeTask(project: Project,
                             task: ProjectTask,
                             sessionId: Any,
                             context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
        // The check is by interface only, so the task's own build configuration is never read when
        // deciding what to clean.
        if (task !is CidrCleanTask) {
            return Promises.resolvedPromise(TaskRunnerResults.ABORTED)
        }

        // The clean always covers the whole project; the session id and context are not used.
        val buildResult = SwiftPackageManagerBuild.clean(project)
        val promise = AsyncPromise<ProjectTaskRunner.Result>()
        CidrBuildUtil.handleProjectTaskResults(buildResult, promise)
        return promise
    }
}
