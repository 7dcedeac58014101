/*
 * Provides an action, available while indexing, that switches a package manager's console back to
 * the output of one earlier execution, identified by its id, so that output can be viewed again.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.PackageManagerConsolesService

internal class FullErrorOutputView {
  internal class FullErrorOutputViewAction(
    private val packageManager: VCPKGPackageManager,
    private val executionId: Long,
    val project: Project,
  ) : DumbAwareAction(PackageManagerBundle.message("full.error.output.view.action.name")) {
    override fun actionPerformed(e: AnActionEvent) {
      project.service<PackageManagerConsolesService>().getConsole(packageManager).restoreExecutionId(executionId)
    }
  }
}
