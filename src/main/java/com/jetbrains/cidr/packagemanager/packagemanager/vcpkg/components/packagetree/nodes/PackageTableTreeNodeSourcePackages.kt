/*
 * Lists generic dependency packages as leaves. The base class observes the properties, filters by
 * name and attaches update info, calling back here for each package.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.openapi.observable.properties.ObservableProperty
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel

class PackageTableTreeNodeSourcePackages<T : DisplayableDependencyPackage>(
    name: String,
    specialId: String,
    packages: ObservableProperty<List<T>>,
    updatable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>>,
    filter: ObservableProperty<String>,
    listeners: List<PackagesTreeTableModel.ModelChangedListener>,
) : PackageTableTreeNodeSourceUpdatableAbstract<T>(
    name,
    specialId,
    packages,
    updatable,
    filter,
    listeners
) {
    /**
     * This name is matched against the filter and also used as the key into the update map.
     */
    override fun getName(pkg: T): String {
        return pkg.name
    }

    override fun getNode(
        pkg: T,
        updateInfo: PackageTableTreeNodeLeafUpdateContainer?
    ): PackageTableTreeNodeLeaf {
        // updateInfo is null when no update is recorded for the package; the same filter property
        // that the base class observes is handed to the leaf.
        return PackageTableTreeNodeLeafPackage(updateInfo, pkg, filter)
    }
}
