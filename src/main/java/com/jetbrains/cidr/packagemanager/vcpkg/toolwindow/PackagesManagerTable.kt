/*
 * Swing table over a PackagesTableModel that reports selection changes to its listener. Selected
 * view rows are converted to model rows, so sorting does not report the wrong package. No
 * selection sends null, one row sends that package, and several rows send the list only to a
 * listener that also implements PackageSelectedMultipleListener.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.toolwindow

import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import javax.swing.JTable
import javax.swing.ListSelectionModel

/**
 * A table of packages that tells [parentWindow] which one is chosen.
 */
class PackagesManagerTable(
  private val packagesModel: PackagesTableModel,
  parentWindow: PackageSelectedListener,
  selectionMode: Int = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION,
) : JTable(packagesModel) {
  interface PackageSelectedListener {
    fun onSelectItem(pkg: DisplayableDependencyPackage?)
  }

  interface PackageSelectedMultipleListener {
    fun onSelectItems(pkgs: List<DisplayableDependencyPackage>)
  }

  init {
    setShowGrid(false)
    setSelectionMode(selectionMode)
    selectionModel.addListSelectionListener {
      val selected = selectedRows.map { packagesModel.getItem(convertRowIndexToModel(it)) }
      when {
        selected.isEmpty() -> parentWindow.onSelectItem(null)
        selected.size == 1 -> parentWindow.onSelectItem(selected[0])
        // With several rows selected and a listener that handles only single items, no call is
        // made, so that listener still holds whatever it was last sent.
        parentWindow is PackageSelectedMultipleListener -> parentWindow.onSelectItems(selected)
      }
    }
  }
}
