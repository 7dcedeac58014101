/*
 * Single-selection table without a header that keeps its selected row and an AtomicProperty
 * holding the current package manager in step, in both directions. A user selection writes the
 * chosen manager into the property, or null when nothing is selected. A property change selects
 * that manager's row, or clears the selection when the manager is null or not in the model.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components

import com.intellij.openapi.observable.properties.AtomicProperty
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import javax.swing.JTable
import javax.swing.ListSelectionModel

/**
 * The list of vcpkg package managers; the chosen one is [currentPackageManager], and the other way
 * round.
 */
class PackageManagersTable(
  private val packageManagersModel: PackageManagersModel,
  private val currentPackageManager: AtomicProperty<VCPKGPackageManager?>,
) : JTable(packageManagersModel) {
  init {
    setShowGrid(false)
    tableHeader = null
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    packageManagersModel.columnInfos.forEachIndexed { index, column ->
      columnModel.getColumn(index).cellRenderer = column.getRenderer(null)
    }
    selectionModel.addListSelectionListener {
      // Selection events that arrive while the selection is still changing are skipped, so the
      // property only gets the final choice.
      if (it.valueIsAdjusting) return@addListSelectionListener
      val row = selectedRow
      val selected = if (row < 0) null else packageManagersModel.getItem(convertRowIndexToModel(row))
      // This equality check and the selectedRow check below stop the two listeners from setting
      // each other again and again, because each write finds the other side already matching.
      if (currentPackageManager.get() != selected) currentPackageManager.set(selected)
    }
    currentPackageManager.afterChange { packageManager ->
      val index = packageManager?.let { packageManagersModel.items.indexOf(it) } ?: -1
      if (index < 0) clearSelection()
      else if (selectedRow != convertRowIndexToView(index)) setRowSelectionInterval(convertRowIndexToView(index), convertRowIndexToView(index))
    }
  }
}
