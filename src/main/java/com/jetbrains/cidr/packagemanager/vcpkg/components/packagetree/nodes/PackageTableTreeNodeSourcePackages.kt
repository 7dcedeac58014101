/*
 * A section over any displayable packages. It gives the base class each package's name, which is
 * used for both the filter and the upgrade lookup, and makes each row a package leaf that shares
 * the section's filter, so the rows bold the same text that let them through.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.openapi.observable.properties.ObservableProperty
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel

/**
 * The section of all packages, or of the packages vcpkg.json names.
 */
internal class PackageTableTreeNodeSourcePackages<T : DisplayableDependencyPackage>(
  name: String,
  specialId: String,
  packages: ObservableProperty<List<T>?>,
  upgradable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>?>,
  filter: ObservableProperty<String>,
  listeners: List<PackagesTreeTableModel.ModelChangedListener>,
) : PackageTableTreeNodeSourceUpdatableAbstract<T>(name, specialId, packages, upgradable, filter, listeners) {
  /**
   * This name is matched against the filter and is also the key into the upgrade map.
   */
  override fun getName(pkg: T): String = pkg.name

  /**
   * upgradeInfo is null when no upgrade is known for this name.
   */
  override fun getNode(pkg: T, upgradeInfo: PackageTableTreeNodeLeafUpgradeContainer?): PackageTableTreeNodeLeaf =
    PackageTableTreeNodeLeafPackage(upgradeInfo, pkg, filter)
}
