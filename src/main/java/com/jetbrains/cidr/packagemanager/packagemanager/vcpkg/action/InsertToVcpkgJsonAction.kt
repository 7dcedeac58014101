/*
 * Adds each given package to the vcpkg.json manifest. It hands a one-element list pairing that
 * package with the shared hints string to the executor, then starts the returned work as a
 * background engine task. The menu action and direct callers both go through run, so they take the
 * same path.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor

class InsertToVcpkgJsonAction(
    private val packageManagerExecutor: VcpkgPackageManagerExecutor,
    private val pkgs: List<DisplayableDependencyPackage>,
    private val hints: String,
) : DumbAwareAction(
    PackageManagerBundle.message(
        "manifest.manager.insert.to.vcpkg.json.action.name",
        "vcpkg.json"
    )
) {
    /**
     * The event is not read. The packages and hints fixed at construction decide what gets
     * inserted.
     */
    override fun actionPerformed(e: AnActionEvent) = run()

    fun run() {
        // Each package gets its own call, all with the same hints. An empty list does nothing.
        for (pkg in pkgs) {
            CallerEngineBackgroundTask.launchBackgroundEngineTask(packageManagerExecutor.installPackagesManifestWithHints(listOf(pkg to hints)))
        }
    }
}
