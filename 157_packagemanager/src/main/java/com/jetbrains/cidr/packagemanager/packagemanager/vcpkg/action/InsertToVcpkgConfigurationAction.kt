/*
 * Defines an action that adds one package to a vcpkg manifest, passing optional hints, and then
 * records the package's version in the registry content. Clicking the action and calling run
 * directly both take the same path. The two steps run in a fixed order. If the install step
 * throws, the registry is not updated.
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
 * The label is built from a fixed file name string, not from the modificator's path.
 */
class InsertToVcpkgConfigurationAction(
    private val packageManagerExecutor: VcpkgPackageManagerExecutor,
    private val vcpkgConfiguratorModificator: VCPKGConfiguratorModificator,
    private val vcpkgRegistryPackageManagerContent: VCPKGRegistryPackageManagerContent,
    val pkg: DisplayableDependencyPackage,
    private val hints: String?,
) : DumbAwareAction(
    PackageManagerBundle.message(
        "manifest.manager.insert.to.vcpkg.configuration.json.action.name",
        "vcpkg-configuration.json"
    )
) {
    /**
     * The action delegates to run so other code can run the same two steps without an action
     * event.
     */
    override fun actionPerformed(e: AnActionEvent) = run()

    fun run() {
        // The executor returns a callable that is run right away; without invoke nothing would be
        // installed. The package is paired with hints, which may be null.
        packageManagerExecutor.installPackagesManifestWithHints(listOf(pkg to hints))
            .invoke()
        // This runs only after the install callable has returned normally.
        vcpkgConfiguratorModificator.addVersionToRegistry(
            vcpkgRegistryPackageManagerContent,
            pkg
        )
    }
}
