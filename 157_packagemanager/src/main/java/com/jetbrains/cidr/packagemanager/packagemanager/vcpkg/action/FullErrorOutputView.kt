/*
 * Defines a UI action that, when triggered, finds the project's package manager service, takes the
 * console for the named package manager and restores the stored execution id there. The outer
 * class holds no state and only groups the action.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.service.PackageManagerService

class FullErrorOutputView {

    /**
     * Package manager name, execution id and project are captured at creation, so each action
     * instance always restores the same execution.
     */
    class FullErrorOutputViewAction(
        private val namePackageManager: String,
        private val executionId: Long,
        val project: Project,
    ) : DumbAwareAction(PackageManagerBundle.message("full.error.output.view.action.name")) {
        override fun actionPerformed(e: AnActionEvent) {
            // The service and console are looked up on every click rather than cached, so the
            // current console for that name is used.
            project.service<PackageManagerService>()
                .getConsole(namePackageManager)
                .restoreExecutionId(executionId)
        }
    }
}
