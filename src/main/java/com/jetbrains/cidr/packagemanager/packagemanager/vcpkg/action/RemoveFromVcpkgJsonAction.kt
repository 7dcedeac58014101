/*
 * Removes each given package from the vcpkg.json manifest. It passes a one-element list to the
 * executor and starts the returned work as a background engine task. The menu action and direct
 * callers share run, so both behave the same.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor

class RemoveFromVcpkgJsonAction(
    private val vcpkgPackageManagerExecutor: VcpkgPackageManagerExecutor,
    private val pkgs: List<DisplayableDependencyPackage>,
) : DumbAwareAction(
    PackageManagerBundle.message(
        "manifest.manager.remove.from.vcpkg.json.action.name",
        "vcpkg.json"
    )
) {
    /**
     * The event is ignored. The packages to remove are fixed when the action is built.
     */
    override fun actionPerformed(e: AnActionEvent) = run()

    fun run() {
        // Packages are removed one call at a time, in list order. An empty list does nothing.
        for (pkg in pkgs) {
            CallerEngineBackgroundTask.launchBackgroundEngineTask(vcpkgPackageManagerExecutor.removePackagesManifest(listOf(pkg)))
        }
    }
}
