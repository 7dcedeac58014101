/*
 * Leaf base that, after the standard leaf update, replaces the tooltip with a not-upgraded warning
 * when upgrade info is present.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import javax.swing.JComponent

internal abstract class PackageTableTreeNodeLeafUpdatable(
  val upgradeInfo: PackageTableTreeNodeLeafUpgradeContainer?,
) : PackageTableTreeNodeLeaf() {
  override fun update(component: JComponent) {
    super.update(component)
    run {
      // Without upgrade info the tooltip stays as super.update left it; a null version is shown as
      // the bundle's no-version text.
      upgradeInfo?.run {
        component.toolTipText = PackageManagerBundle.message(
          "vcpkg.toolwindow.table.warning.not.upgraded",
          from?.toString() ?: PackageManagerBundle.message("vcpkg.toolwindow.table.warning.not.upgraded.no.version"),
          to?.toString() ?: PackageManagerBundle.message("vcpkg.toolwindow.table.warning.not.upgraded.no.version")
        )
      }
    }
  }
}
