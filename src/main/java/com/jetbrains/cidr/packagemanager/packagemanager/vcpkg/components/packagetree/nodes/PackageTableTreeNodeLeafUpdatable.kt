/*
 * A leaf base class that, when update info is present, puts a tooltip naming the from and to
 * versions on the row component.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import javax.swing.JComponent

abstract class PackageTableTreeNodeLeafUpdatable(
    val updateInfo: PackageTableTreeNodeLeafUpdateContainer?
) : PackageTableTreeNodeLeaf(){

    /**
     * The base behavior runs first; with null updateInfo the component's tooltip is left as it
     * was.
     */
    override fun update(component: JComponent) {
        super.update(component)

        // A missing from or to version is replaced by the bundle's no-version text, so the message
        // always receives two arguments.
        updateInfo?.also { ui ->
            component.toolTipText = PackageManagerBundle.message(
                "vcpkg.toolwindow.table.warning.not.updated",
                ui.from?.toString() ?: PackageManagerBundle.message("vcpkg.toolwindow.table.warning.not.updated.no.version"),
                ui.to?.toString() ?: PackageManagerBundle.message("vcpkg.toolwindow.table.warning.not.updated.no.version"),
            )
        }
    }
}
