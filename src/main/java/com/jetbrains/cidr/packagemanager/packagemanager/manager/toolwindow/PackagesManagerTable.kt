/*
 * Table of displayable packages that reports row selection to its owner. With no rows or one row
 * selected, the owner gets onSelectItem with null or that package. Only an owner that also
 * implements PackageSelectedMultipleListener is told about multi-row selections, through
 * onSelectItems.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow

import com.intellij.ui.table.TableView
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import javax.swing.ListSelectionModel

class PackagesManagerTable(
  model: PackagesTableModel,
  parentWindow: PackageSelectedListener,
  selectionMode: Int = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
) : TableView<DisplayableDependencyPackage>(model) {
  interface PackageSelectedListener {
    fun onSelectItem(pkg: DisplayableDependencyPackage?)
  }

  interface PackageSelectedMultipleListener {
    fun onSelectItems(pkgs : List<DisplayableDependencyPackage>)
  }
  init {
    setShowGrid(false)
    setSelectionMode(selectionMode)
    // Columns follow PackagesTableModel's order: 0 is the name column, 1 the version column.
    columnModel.getColumn(0).apply {
      minWidth = 60
    }
    columnModel.getColumn(1).apply {
      resizable = false
      minWidth = 70
    }
    selectionModel.addListSelectionListener {
      if (selectedObjects.size == 0) {
        parentWindow.onSelectItem(null)
      }
      if (selectedObjects.size == 1) {
        parentWindow.onSelectItem(selectedObjects[0])
      }
      // With several rows selected and an owner lacking the multiple listener, no call is made.
      if (selectedObjects.size > 1 && parentWindow is PackageSelectedMultipleListener) {
        parentWindow.onSelectItems(selectedObjects)
      }
    }
  }
}
