/*
 * Lists installed triplet packages as leaves, reusing the base class's observation, filtering and
 * update lookup. Only the naming and the leaf type differ from the generic package source.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.openapi.observable.properties.ObservableProperty
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel

class PackageTableTreeNodeSourceTripletInstalled(
    name: String,
    specialId: String,
    packages: ObservableProperty<List<VCPKGTripletDescriptionPackage>>,
    updatable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>>,
    filter: ObservableProperty<String>,
    listeners: List<PackagesTreeTableModel.ModelChangedListener>,
) : PackageTableTreeNodeSourceUpdatableAbstract<VCPKGTripletDescriptionPackage>(
    name,
    specialId,
    packages,
    updatable,
    filter,
    listeners
) {
    /**
     * Filter matching and the update-map lookup both use this name, so it must equal the map's
     * outer key for an update to show.
     */
    override fun getName(pkg: VCPKGTripletDescriptionPackage): String {
        return pkg.name
    }

    override fun getNode(
        pkg: VCPKGTripletDescriptionPackage,
        updateInfo: PackageTableTreeNodeLeafUpdateContainer?
    ): PackageTableTreeNodeLeaf {
        // Builds the triplet-installed leaf with the optional update info and the shared filter
        // property.
        return PackageTableTreeNodeLeafTripletInstalled(updateInfo, pkg, filter)
    }
}
