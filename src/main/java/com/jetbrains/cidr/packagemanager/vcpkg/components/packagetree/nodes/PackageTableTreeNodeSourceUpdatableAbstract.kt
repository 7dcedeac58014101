/*
 * Builds a tree node whose children are leaves made from an observable package list, keeping only
 * packages whose name contains the filter text (ignoring case) and attaching upgrade info where
 * present. Any change to the packages, filter or upgrade map schedules a full rebuild, after which
 * the listeners are told the parent changed. Subclasses supply each package's name and leaf, and
 * saved selections are matched again to the rebuilt children by id.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes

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
import kotlin.math.min

internal abstract class PackageTableTreeNodeSourceUpdatableAbstract<T>(
  private val nodeName: String,
  private val nodeId: Any?,
  val packages: ObservableProperty<List<T>?>,
  private val upgradable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>?>,
  val filter: ObservableProperty<String>,
  private val listeners: List<PackagesTreeTableModel.ModelChangedListener>,
) : PackageTableTreeNodeSource(), Disposable.Default {
  /**
   * The listeners are registered with this node as their disposable, so disposing the node stops
   * further rebuilds.
   */
  init {
    packages.afterChange(this) { rebuild() }
    filter.afterChange(this) { rebuild() }
    upgradable.afterChange(this) { rebuild() }
    rebuild()
  }

  override fun getName(): String = nodeName
  override fun getId(): Any? {
    return nodeId
  }

  abstract fun getName(pkg: T): String

  abstract fun getNode(
    pkg: T, upgradeInfo: PackageTableTreeNodeLeafUpgradeContainer?,
  ): PackageTableTreeNodeLeaf

  private fun rebuild() {
    // The rebuild is deferred, so even the first call from init fills the children only later.
    invokeLater {
      removeAllChildren()
      val packages = packages.get()
      val filter = filter.get()
      val map = upgradable.get()
      if (packages != null)
        (packages).forEach { pkg ->
          val name = getName(pkg)
          if (name.contains(filter, ignoreCase = true))
            add(
              getNode(
                pkg,
                map
                  ?.get(name)
                  ?.values
                  ?.firstOrNull()
                  ?.let {
                    PackageTableTreeNodeLeafUpgradeContainer(
                      AllIcons.General.Warning,
                      it.first,
                      it.second
                    )
                  }
              )
            )
        }
      // The notification is skipped while the node has no parent.
      if (parent != null) listeners.forEach { it.nodeChanged(parent) }
    }
  }

  override fun name(component: SimpleColoredComponent, foreground: Color, background: Color) {
    component.append(getName())
    // The count shown is the number of children left after the last filtered rebuild.
    component.append(PackageManagerBundle.message("vcpkg.toolwindow.table.model.name.with.count", childCount),
                     SimpleTextAttributes.GRAYED_ATTRIBUTES)
  }

  private var cachePackages: List<PackageTableTreeNodeLeaf> = listOf()
  override fun saveSelected(pkgs: List<PackageTableTreeNodeLeaf>) {
    cachePackages = pkgs
  }

  // Children are kept sorted by id; a missing id falls back to the nearest child.
  override fun restoreSelected(): List<PackageTableTreeNodeLeaf> =
    cachePackages.mapNotNull {
      // A miss gives the insertion point, clamped to the last child; with three children, -4
      // becomes 3, then 2. With no children the clamp gives -1, so that entry is dropped.
      children.binarySearchBy(it.id()) { child ->
        (child as PackageTableTreeNodeLeaf).id()
      }.let { position -> if (position < 0) min(-(position + 1), childCount - 1) else position }.let { answer ->
        if (answer == -1) null else getChildAt(answer) as PackageTableTreeNodeLeaf
      }
    }
}
