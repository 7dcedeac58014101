/*
 * Updates the vcpkg.json manifest for a set of packages. It passes the whole list to the executor
 * and starts the returned work as one background engine task. The menu action and direct callers
 * share run.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor

class UpgradeBaselineAction(
    private val vcpkgPackageManagerExecutor: VcpkgPackageManagerExecutor,
    private val pkgs: List<DisplayableDependencyPackage>,
) : DumbAwareAction(
    PackageManagerBundle.message("manifest.manager.update.vcpkg.json")
) {
    /**
     * The event is unused, so the list chosen at construction is what gets updated.
     */
    override fun actionPerformed(e: AnActionEvent) = run()

    fun run() {
        // The whole list goes in one call, unlike the per-package loops of the insert and remove
        // actions.
        CallerEngineBackgroundTask.launchBackgroundEngineTask(vcpkgPackageManagerExecutor.updatePackagesManifest(pkgs))
    }
}
