/*
 * Mirrors an observable package list as leaf children, filtered by name and marked with pending
 * updates. Any change to the packages, the filter or the update map rebuilds the children later on
 * the UI thread and notifies model listeners. Subclasses supply each package's name and leaf.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel

import java.awt.Color

abstract class PackageTableTreeNodeSourceUpdatableAbstract<T>(
    override val name: String,
    override val id: Any?,
    val packages: ObservableProperty<List<T>>,
    private val updatable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>>,
    val filter: ObservableProperty<String>,
    private val listeners: List<PackagesTreeTableModel.ModelChangedListener>,
) : PackageTableTreeNodeSource(), Disposable.Default {
    /**
     * The subscriptions are tied to this node's disposal, and the direct call fills the children
     * from the current values without waiting for a change.
     */
    init {
        packages.afterChange(this) { rebuild() }
        filter.afterChange(this) { rebuild() }
        updatable.afterChange(this) { rebuild() }

        rebuild()
    }

    abstract fun getName(pkg: T): String

    abstract fun getNode(pkg: T, updateInfo: PackageTableTreeNodeLeafUpdateContainer?): PackageTableTreeNodeLeaf

    private fun rebuild() = invokeLater {
        removeAllChildren()

        packages.get()?.forEach { pkg ->
            val name = getName(pkg)
            val filter = filter.get()
            // The match ignores case, so an empty filter keeps every package.
            if (name.contains(filter, true)) {
                // Update info comes from the first inner entry for this name. With no entry the
                // chain yields null, and the leaf is still added without update info.
                updatable.get()?.get(name)?.let {
                    it.values.firstOrNull()
                }?.let {
                    PackageTableTreeNodeLeafUpdateContainer(AllIcons.General.Warning, it.first, it.second)
                }.let {
                    add(getNode(pkg, it))
                }
            }
        }

        // Listeners are only notified when the node has a parent; a detached node rebuilds without
        // notifying them.
        parent?.let { _parent ->
            listeners.forEach {
                it.nodeChanged(_parent)
            }
        }
    }


    /**
     * The count is childCount, so it reflects only the packages that pass the filter.
     */
    override fun name(component: SimpleColoredComponent, foreground: Color, background: Color) {
        component.append(name)
        component.append(
            PackageManagerBundle.message("vcpkg.toolwindow.table.model.name.with.count", childCount),
            SimpleTextAttributes.GRAYED_ATTRIBUTES
        )
    }

    private var cachePackages: List<PackageTableTreeNodeLeaf> = emptyList()

    override fun saveSelected(pkgs: List<PackageTableTreeNodeLeaf>) {
        cachePackages = pkgs
    }

    /**
     * The binary search expects the children to be ordered by id, and a missing id maps to its
     * insertion point, capped at the last child. With ids [a, c], b gives -2, so index 1 (c); d
     * gives -3, so index 2, capped to 1. With no children, 0 caps to -1 and the entry is dropped.
     */
    override fun restoreSelected(): List<PackageTableTreeNodeLeaf> =
        cachePackages.mapNotNull { cachePkg ->
            children.binarySearchBy(cachePkg.id()) { (it as PackageTableTreeNodeLeaf).id() }
                .let { if (it < 0) (-(it + 1)).coerceAtMost(childCount - 1) else it }
                .let { if (it == -1) null else getChildAt(it) as PackageTableTreeNodeLeaf }
        }
}
