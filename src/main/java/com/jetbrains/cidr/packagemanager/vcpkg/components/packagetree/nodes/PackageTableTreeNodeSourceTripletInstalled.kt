/*
 * The installed section of classic mode, built like the package section but with triplet rows.
 * Filtering and the upgrade lookup go by name alone, so all triplets of a package are shown or
 * hidden together and carry the same first upgrade entry.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.openapi.observable.properties.ObservableProperty
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel

/**
 * The section of the installed packages (classic mode), one row a package and triplet.
 */
internal class PackageTableTreeNodeSourceTripletInstalled(
  name: String,
  specialId: String,
  packages: ObservableProperty<List<VCPKGTripletDescriptionPackage>?>,
  upgradable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>?>,
  filter: ObservableProperty<String>,
  listeners: List<PackagesTreeTableModel.ModelChangedListener>,
) : PackageTableTreeNodeSourceUpdatableAbstract<VCPKGTripletDescriptionPackage>(name, specialId, packages, upgradable, filter, listeners) {
  /**
   * Leaves the triplet out, so a filter such as "x64" never matches by triplet.
   */
  override fun getName(pkg: VCPKGTripletDescriptionPackage): String = pkg.name

  /**
   * Rows of one package on different triplets each get the upgrade entry found under the shared
   * name.
   */
  override fun getNode(pkg: VCPKGTripletDescriptionPackage, upgradeInfo: PackageTableTreeNodeLeafUpgradeContainer?): PackageTableTreeNodeLeaf =
    PackageTableTreeNodeLeafTripletInstalled(upgradeInfo, pkg, filter)
}
