/*
 * Builds the root of the vcpkg package tree from observable package lists. It shows one
 * installed-packages section, for either manifest or classic mode, plus a section listing all
 * standard packages. The constructor copies the manifest list into a local property and derives
 * the two mode flags from whether that list is null. Registry and mode changes schedule rebuild on
 * the UI thread, and construction schedules one too. rebuild disposes the old sections, creates
 * new ones that share the update map, filter and listener list, and then notifies listeners;
 * saveSelected and restoreSelected hand selection state to the sections by their id.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.isNotNull
import com.intellij.openapi.observable.util.isNull
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister.components.VCPKGRegistryPackageManagerContentWrap

/**
 * The listener list is shared by reference with each section built in rebuild, and the same list
 * is notified after every rebuild.
 */
class PackageTableTreeMainNode(
    private val standardAll: ObservableProperty<List<VCPKGDescriptionPackage>>,
    private val classicInstalled: ObservableProperty<List<VCPKGTripletDescriptionPackage>>,
    manifestInstalled: ObservableProperty<List<DisplayableDependencyPackage>?>,
    private val registries: ObservableProperty<List<VCPKGRegistryPackageManagerContentWrap>>,
    private val updatable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort?, VCPKGVersionWithPort?>>>>,
    val filter: ObservableProperty<String>,
    val listeners: MutableList<PackagesTreeTableModel.ModelChangedListener> = mutableListOf()
) : PackageTableTreeNode(), Disposable.Default {
    /**
     * AtomicProperty copy of the manifest source that the manifest section reads; it follows the
     * source through the afterChange subscription set up in init.
     */
    private val manifestInstalled: ObservableProperty<List<DisplayableDependencyPackage>?>
    /**
     * The two flags are exact opposites, so rebuild adds exactly one installed section, never both
     * and never neither.
     */
    private val showManifestMode: ObservableProperty<Boolean>
    private val showClassicMode: ObservableProperty<Boolean>

    init {
        // Local copy of the manifest packages, kept in sync with the source property
        this.manifestInstalled = (manifestInstalled as ObservableProperty<List<DisplayableDependencyPackage>?>)
            .let {
                val atomic = AtomicProperty(it.get())
                // The subscription has this node as its parent disposable, so it stops when the
                // node is disposed.
                it.afterChange(this) { atomic.set(it) }
                atomic
            }
        // Inside init the constructor parameter shadows the property, so both flags follow the
        // source property rather than the local copy.
        showManifestMode = manifestInstalled.isNotNull
        showClassicMode = manifestInstalled.isNull

        // Only registry and mode changes trigger a rebuild; changes to the package lists, the
        // update map or the filter don't recreate the sections.
        registries.afterChange(this) { rebuild() }
        showClassicMode.afterChange(this) { rebuild() }
        showManifestMode.afterChange(this) { rebuild() }

        // This first build is also deferred by invokeLater, so the node has no children right
        // after construction.
        rebuild()
    }

    private fun rebuild() {
        // Each queued rebuild reads the flags when it runs, so several quick changes still end in
        // the latest state.
        invokeLater {
            // Removed children are disposed, so their subscriptions end with them.
            val oldChildren = children?.toList().orEmpty()
            this.removeAllChildren()
            // Only children that implement Disposable are disposed; any other child is simply
            // dropped.
            oldChildren.forEach { child -> (child as? Disposable)?.let { Disposer.dispose(it) } }

            val showClassicMode = showClassicMode.get()
            val showManifestMode = showManifestMode.get()
            val registries = registries.get()

            if (showManifestMode) {
                val nodeInstalledManifest = PackageTableTreeNodeSourcePackages(
                    PackageManagerBundle.message("vcpkg.toolwindow.table.splitter.installed.manifest"),
                    "installed-manifest",
                    this.manifestInstalled,
                    updatable,
                    filter,
                    listeners
                )
                // Registering under this node means disposing the root also disposes any section
                // that no rebuild has replaced.
                Disposer.register(this, nodeInstalledManifest)
                this.add(nodeInstalledManifest)
            }

            if (showClassicMode) {
                val nodeInstalledClassic = PackageTableTreeNodeSourceTripletInstalled(
                    PackageManagerBundle.message("vcpkg.toolwindow.table.splitter.installed.classic"),
                    "installed-classic",
                    this.classicInstalled,
                    updatable,
                    filter,
                    listeners
                )
                Disposer.register(this, nodeInstalledClassic)
                this.add(nodeInstalledClassic)
            }

            // The section with all standard packages is added in every mode, always as the last
            // child.
            val nodeRemote = PackageTableTreeNodeSourcePackages(
                PackageManagerBundle.message("vcpkg.toolwindow.table.splitter.all"),
                "global",
                this.standardAll,
                updatable,
                filter,
                listeners
            )

            Disposer.register(this, nodeRemote)
            this.add(nodeRemote)

            // Called once all sections are attached, so listeners see the complete new child list.
            listeners.forEach {
                it.nodeChanged(this)
            }
        }
    }

    /**
     * pkgs maps a section id ("installed-manifest", "installed-classic" or "global") to its
     * selected leaves, and a section with no entry gets an empty list; every child must be a
     * PackageTableTreeNodeSource or the cast throws.
     */
    fun saveSelected(pkgs: Map<Any?, List<PackageTableTreeNodeLeaf>>) {
        children.forEach {
            val treeSource = it as PackageTableTreeNodeSource<*>
            treeSource.saveSelected(pkgs[treeSource.id]?.filterNotNull() ?: listOf())
        }
    }

    /**
     * Concatenates the sections' leaves in child order, so installed leaves come before those of
     * the global section.
     */
    fun restoreSelected(): List<PackageTableTreeNodeLeaf> {
        return children.map {
            val treeSource = it as PackageTableTreeNodeSource<*>
            treeSource.restoreSelected()
        }.flatten()
    }
}
