/*
 * Runs a swift package subcommand in every package root of the project's Swift package project,
 * one root after another, then refreshes those roots recursively so files changed by the command
 * show up. resolveDependencies does this on the caller's thread and progress indicator. update,
 * reset and generateXcodeproj each wrap the same work in a cancellable background task. All paths
 * share executeForAllPackages, which turns a cancelled process into ProcessCanceledException; that
 * exception ends the loop and skips the refresh.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionHelper
import org.jetbrains.annotations.NonNls

object StandaloneSwiftPackageProjectTasks {

    /**
     * Blocks the calling thread. The optional listener is attached to every package's process, and
     * a null listener becomes an empty list.
     */
    fun resolveDependencies(project: Project, listener: ProcessListener? = null, progressIndicator: ProgressIndicator) {
        executeForAllPackages(project, arrayOf("resolve"), progressIndicator, listOfNotNull(listener))
        refreshPackageRoots(project)
    }

    /**
     * Does nothing when the workspace has no Swift package project. refresh(false, true) runs
     * synchronously and recursively, so the roots are current when this returns.
     */
    internal fun refreshPackageRoots(project: Project) {
        SwiftPackageManagerWorkspace.getInstance(project).swiftPackageProject?.apply {
            swiftPackageRoots.forEach {
                it.refresh(false, true)
            }
        }
    }

    fun update(project: Project) {
        // The third argument makes the task cancellable from its progress indicator.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, SwiftPackageManagerBundle.message("update.task"), true) {
            override fun run(indicator: ProgressIndicator) {
                executeForAllPackages(project, arrayOf("update"), indicator)
                refreshPackageRoots(project)
            }
        })
    }

    fun reset(project: Project) {
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, SwiftPackageManagerBundle.message("reset.task"), true) {
            override fun run(indicator: ProgressIndicator) {
                executeForAllPackages(project, arrayOf("reset"), indicator)
                refreshPackageRoots(project)
            }
        })
    }

    fun generateXcodeproj(project: Project) {
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, SwiftPackageManagerBundle.message("generate.xcodeproj.task"), true) {
            override fun run(indicator: ProgressIndicator) {
                executeForAllPackages(project, arrayOf("generate-xcodeproj"), indicator)
                refreshPackageRoots(project)
            }
        })
    }

    private fun executeForAllPackages(project: Project,
                                      @NonNls command: Array<String>,
                                      indicator: ProgressIndicator,
                                      listeners: List<ProcessListener> = emptyList()) {
        // A missing package project yields an empty list, so no command runs.
        val packageDirs = SwiftPackageManagerWorkspace.getInstance(project).swiftPackageProject?.swiftPackageRoots ?: emptyList()
        packageDirs.forEach { packageDir ->
            SwiftPackageManagerExecutionHelper.getInstance()
                    .createPackageCommand(VfsUtil.virtualToIoFile(packageDir), *command)
                    .let { CapturingProcessHandler(it) }
                    .apply {
                        listeners.forEach {
                            addProcessListener(it)
                        }
                    }
                    .runProcessWithProgressIndicator(indicator)
                    .let {
                        // With two roots, cancelling during the first root's process throws here,
                        // so the second root never runs and the caller's refresh is skipped.
                        if (it.isCancelled) throw ProcessCanceledException()
                    }
        }
    }
}
