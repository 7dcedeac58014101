/*
 * Adapts a tree of package nodes into a read-only, three-column tree table whose root is a main
 * node. The secondary constructor builds that root from observable package lists, the upgrade map
 * and the filter text. Source nodes show only a label with their child count. Leaf nodes give
 * their clipboard text in the first column and hand themselves to the other columns, where the
 * declared column classes pick the renderers. No cell accepts edits.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.util.Disposer
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeMainNode
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeNode
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeNodeLeaf
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeNodeSource
import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

class PackagesTreeTableModel(
  val treeNode: PackageTableTreeMainNode,
) : DefaultTreeModel(treeNode), TreeTableModel, Disposable.Default {

  init {
    // Ties the root's lifetime to this model, so disposing the model also disposes the root and
    // every source node the root registered under itself.
    Disposer.register(this, treeNode)
  }

  constructor(
    installedClassic: ObservableProperty<List<VCPKGTripletDescriptionPackage>?>,
    installedManifest: ObservableProperty<List<DisplayableDependencyPackage>?>,
    all: ObservableProperty<List<VCPKGDescriptionPackage>?>,
    upgradable: ObservableProperty<Map<String, Map<String, Pair<VCPKGVersionWithPort, VCPKGVersionWithPort>>>?>,
    filter: ObservableProperty<String>,
  ) : this(
    PackageTableTreeMainNode(all, installedClassic, installedManifest, upgradable, filter)
  )


  /**
   * Ids passed to the root's source children, which the root's saveSelected uses as keys when
   * looking up saved selections.
   */
  companion object {
    const val INSTALLED_CLASSIC_ID: String = "installed-classic"
    const val INSTALLED_MANIFEST_ID: String = "installed-manifest"
    const val GLOBAL_ID: String = "global"
  }

  override fun getColumnCount(): Int = 3

  fun interface ModelChangedListener {
    fun nodeChanged(e: TreeNode)
  }

  override fun getColumnName(column: Int): String? = null

  /**
   * Column 0 reports TreeTableModel so the tree table draws the tree in that column; any index
   * outside 0..2 throws.
   */
  override fun getColumnClass(column: Int): Class<*> {
    return when (column) {
      0 -> TreeTableModel::class.java
      1 -> PackagesTreeIconContainer::class.java
      2 -> String::class.java
      else -> throw IllegalArgumentException("Illegal number of column")
    }
  }

  /**
   * Anything that is not a PackageTableTreeNode, or is neither a source nor a leaf, yields null in
   * every column. For example, a source node with 12 children gets the bundle's name-with-count
   * text built from 12 in column 0.
   */
  override fun getValueAt(node: Any?, column: Int): Any? {
    return when {
      node !is PackageTableTreeNode -> null
      node is PackageTableTreeNodeSource -> {
        when (column) {
          0 -> PackageManagerBundle.message("vcpkg.toolwindow.table.model.name.with.count", node.childCount)
          else -> null
        }
      }
      node is PackageTableTreeNodeLeaf -> {
        when (column) {
          0 -> node.clipboardString()
          else -> node
        }
      }
      else -> null
    }
  }

  override fun isCellEditable(node: Any?, column: Int): Boolean = false

  /**
   * Kept empty because isCellEditable is always false, so the table never writes values back.
   */
  override fun setValueAt(aValue: Any?, node: Any?, column: Int) {}

  override fun setTree(tree: JTree?) {}

}
