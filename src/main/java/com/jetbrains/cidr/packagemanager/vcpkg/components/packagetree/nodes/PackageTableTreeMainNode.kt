/*
 * Keeps the root of the package tree, whose children are one source node per package list, and
 * rebuilds them when the manifest list switches between null and non-null. When the manifest list
 * is non-null a manifest-installed node is shown, otherwise a classic triplet-installed node; the
 * global node is always appended last. A rebuild is queued with invokeLater, disposes the old
 * children, registers the new ones under this node and then tells every listener. saveSelected and
 * restoreSelected pass selections to each source by its id.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.isNotNull
import com.intellij.openapi.observable.util.isNull
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.PackagesTreeTableModel

class PackageTableTreeMainNode(
  private val standardAll: ObservableProperty<List<VCPKGDescriptionPackage>?>,
  private val classicInstalled: ObservableProperty<List<VCPKGTripletDescriptionPackage>?>,
  manifestInstalled: ObservableProperty<List<DisplayableDependencyPackage>?>,
  private val upgradable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>?>,
  val filter: ObservableProperty<String>,

  val listeners: MutableList<PackagesTreeTableModel.ModelChangedListener> = mutableListOf(),
) : PackageTableTreeNode(), Disposable.Default {
  /**
   * Local copy of the manifest list, kept current by the afterChange listener in init; the
   * manifest source node reads this copy.
   */
  private val manifestInstalledProperty = AtomicProperty(manifestInstalled.get())

  private val showManifestMode: ObservableProperty<Boolean>
  private val showClassicMode: ObservableProperty<Boolean>

  init {
    manifestInstalled.afterChange(this) {
      manifestInstalledProperty.set(it)
    }
    // Both flags come from the same property, so rebuild always sees exactly one of them true.
    showManifestMode = manifestInstalled.isNotNull()
    showClassicMode = manifestInstalled.isNull()
    // Each flag queues its own rebuild; since rebuild reads the flags when it runs, the latest run
    // decides the children.
    showClassicMode.afterChange(this) { rebuild() }
    showManifestMode.afterChange(this) { rebuild() }

    // The first build is also queued, so this node has no children until that UI event runs.
    rebuild()
  }

  private fun rebuild() {
    return invokeLater {
      // Copied before removeAllChildren so the detached nodes can still be disposed.
      val oldChildren = children?.toList().orEmpty()
      removeAllChildren()
      oldChildren.forEach { child -> (child as? Disposable)?.let { Disposer.dispose(it) } }
      val currentShowClassicMode = showClassicMode.get()
      val currentShowManifestMode = showManifestMode.get()

      if (currentShowManifestMode) {
        PackageTableTreeNodeSourcePackages(
          PackageManagerBundle.message("vcpkg.toolwindow.table.splitter.installed.manifest"),
          PackagesTreeTableModel.INSTALLED_MANIFEST_ID,
          manifestInstalledProperty,
          upgradable, filter, listeners).also {
          Disposer.register(this, it)
          add(it)
        }
      }

      if (currentShowClassicMode) {
        PackageTableTreeNodeSourceTripletInstalled(
          PackageManagerBundle.message("vcpkg.toolwindow.table.splitter.installed.classic"),
          PackagesTreeTableModel.INSTALLED_CLASSIC_ID,
          classicInstalled,
          upgradable, filter, listeners).also {
          Disposer.register(this, it)
          add(it)
        }
      }

      // Added on every rebuild regardless of mode, so it is always the last child.
      PackageTableTreeNodeSourcePackages(
        PackageManagerBundle.message("vcpkg.toolwindow.table.splitter.all"),
        PackagesTreeTableModel.GLOBAL_ID,
        standardAll,
        upgradable, filter, listeners).also {
        Disposer.register(this, it)
        add(it)
      }

      // Fired after the children are swapped, so listeners see the complete new tree.
      listeners.forEach { listener -> listener.nodeChanged(this) }
    }
  }

  /**
   * Every child is cast to PackageTableTreeNodeSource; an id missing from the map gives that
   * source an empty list.
   */
  fun saveSelected(pkgs: Map<Any, List<PackageTableTreeNodeLeaf>>) {
    children.forEach {
      with(it as PackageTableTreeNodeSource) {
        saveSelected(pkgs[this.id]?.filterNotNull() ?: emptyList())
      }
    }
  }

  /**
   * Results are joined in child order, so the manifest or classic selections come before the
   * global ones.
   */
  fun restoreSelected(): List<PackageTableTreeNodeLeaf> {
    return children.map {
      with(it as PackageTableTreeNodeSource) {
        restoreSelected()
      }
    }.flatten()
  }
}
