/*
 * Shows package sources as expandable sections of a tree table, and its three renderers hand each
 * cell to the node behind it. Each finished selection change is grouped by section id, saved into
 * the model's root node and passed to the selectable as three lists. After a rebuild, restoreState
 * reads the saved choice back and reselects the leaves that still exist. A change of the query
 * opens every section again.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeNodeLeaf
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeNodeLeafPackage
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeNodeLeafTripletInstalled
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeNodeLeafUpdatable
import com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes.PackageTableTreeNodeSource
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.tree.TreePath

/**
 * The package tree: one section a source of packages, one row a package. The chosen rows are
 * handed to [selectable] by section; a rebuild of the tree keeps the choice.
 */
class PackagesTreeTable(
  private val query: ObservableProperty<String>,
  private val packagesModel: PackagesTreeTableModel,
  private val selectable: PackageTreeSelectable,
) : TreeTable(packagesModel) {
  /**
   * True while restoreState reselects rows; it keeps the listener from saving the cleared or
   * partial selection over the saved one before it is read back.
   */
  private var restoring = false

  init {
    // With the root hidden, the sections become the top-level rows.
    setRootVisible(false)
    // the nodes draw their own cells in the table's colors: the tree column a section's or a package's name, the others a package's
    // upgrade mark and version
    tree.cellRenderer = object : ColoredTreeCellRenderer() {
      override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
        (value as? PackageTableTreeNodeSource)?.name(this, this@PackagesTreeTable.foreground, this@PackagesTreeTable.background)
        (value as? PackageTableTreeNodeLeaf)?.name(this, this@PackagesTreeTable.foreground, this@PackagesTreeTable.background)
      }
    }
    setDefaultRenderer(PackagesTreeIconContainer::class.java, object : ColoredTableCellRenderer() {
      override fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int) {
        // Only updatable leaves carry an upgrade mark; other values give no icon.
        icon = (value as? PackageTableTreeNodeLeafUpdatable)?.upgradeInfo?.icon
        (value as? PackageTableTreeNodeLeaf)?.update(this)
      }
    })
    setDefaultRenderer(String::class.java, object : ColoredTableCellRenderer() {
      override fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int) {
        (value as? PackageTableTreeNodeLeaf)?.version(this, table.foreground, table.background)
      }
    })
    // Interim events during a drag are skipped, so each finished change is reported once.
    selectionModel.addListSelectionListener { if (!it.valueIsAdjusting && !restoring) selectionChanged() }
    query.afterChange { expandSources() }
  }

  /**
   * Turns each selected row into its leaf, skipping section rows, and groups the leaves by their
   * section's id. A leaf whose parent is not a section, or whose section has a null id, is grouped
   * under "".
   */
  private fun selectedLeaves(): Map<Any, List<PackageTableTreeNodeLeaf>> =
    selectedRows.toList()
      .mapNotNull { tree.getPathForRow(it)?.lastPathComponent as? PackageTableTreeNodeLeaf }
      .groupBy { (it.parent as? PackageTableTreeNodeSource)?.id ?: "" }

  private fun selectionChanged() {
    val leaves = selectedLeaves()
    packagesModel.treeNode.saveSelected(leaves)
    // Only package and installed-triplet leaves yield a package, and other leaves are dropped; a
    // section with no selected rows gives an empty list.
    fun packages(id: String): List<DisplayableDependencyPackage> = leaves[id].orEmpty().mapNotNull {
      when (it) {
        is PackageTableTreeNodeLeafPackage -> it.pkg
        is PackageTableTreeNodeLeafTripletInstalled -> it.pkg
        else -> null
      }
    }
    // All three lists are replaced in one set, and the classic list keeps only description
    // packages.
    selectable.selectData.set(PackageTreeSelectable.SelectData(
      packages(PackagesTreeTableModel.GLOBAL_ID),
      packages(PackagesTreeTableModel.INSTALLED_CLASSIC_ID).filterIsInstance<VCPKGTripletDescriptionPackage>(),
      packages(PackagesTreeTableModel.INSTALLED_MANIFEST_ID),
    ))
  }

  private fun expandSources() {
    for (i in 0 until packagesModel.treeNode.childCount) {
      tree.expandPath(TreePath(arrayOf(packagesModel.treeNode, packagesModel.treeNode.getChildAt(i))))
    }
  }

  /** After a rebuild: opens the sections again and chooses the rows chosen before, where they still are. */
  fun restoreState() {
    // Expands first, because a leaf inside a collapsed section has no row, and getRowForPath would
    // give -1 for it.
    expandSources()
    restoring = true
    try {
      clearSelection()
      for (leaf in packagesModel.treeNode.restoreSelected()) {
        // The path runs root, section, leaf; a leaf that is no longer in the tree gives a negative
        // row and is skipped.
        val row = tree.getRowForPath(TreePath(arrayOf(packagesModel.treeNode, leaf.parent, leaf)))
        if (row >= 0) addRowSelectionInterval(row, row)
      }
    }
    finally {
      // Reset in finally, so an exception cannot leave the selection listener muted.
      restoring = false
    }
    // Sends one report of the restored choice, which also saves it again.
    selectionChanged()
  }

  /** Opens the vcpkg.json section. */
  fun expandManifestMode() {
    for (i in 0 until packagesModel.treeNode.childCount) {
      // Children that are not sections are skipped; only the vcpkg.json section is opened, and the
      // others keep their state.
      val source = packagesModel.treeNode.getChildAt(i) as? PackageTableTreeNodeSource ?: continue
      if (source.id == PackagesTreeTableModel.INSTALLED_MANIFEST_ID) tree.expandPath(TreePath(arrayOf(packagesModel.treeNode, source)))
    }
  }
}
