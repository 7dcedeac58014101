/*
 * Defines an action that removes one package from the vcpkg manifest and then removes its version
 * from the registry content. Clicking the action and calling run directly both take the same path.
 * The steps run in a fixed order, and a throw from the removal stops the registry update.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister.components.VCPKGRegistryPackageManagerContent
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister.manifest.VCPKGConfiguratorModificator

/**
 * The label's file name comes from the modificator's path when the action is constructed, so a
 * later path change does not alter it.
 */
class RemoveFromVcpkgConfugurationAction(
    private val vcpkgPackageManagerExecutor: VcpkgPackageManagerExecutor,
    private val vcpkgConfiguratorModificator: VCPKGConfiguratorModificator,
    private val vcpkgRegistryPackageManagerContent: VCPKGRegistryPackageManagerContent,
    val pkg: DisplayableDependencyPackage,
) : DumbAwareAction(
    PackageManagerBundle.message(
        "manifest.manager.remove.from.vcpkg.configuration.json.action.name",
        vcpkgConfiguratorModificator.path.fileName
    )
) {
    override fun actionPerformed(e: AnActionEvent) = run()

    fun run() {
        // The executor returns a callable that must be invoked to remove anything.
        vcpkgPackageManagerExecutor.removePackagesManifest(listOf(pkg))
            .invoke()
        // Registry cleanup follows the manifest removal and is reached only if that removal did
        // not throw.
        vcpkgConfiguratorModificator.removeVersionFromRegistry(
            vcpkgRegistryPackageManagerContent,
            pkg
        )
    }
}
