/*
 * Displays package managers in a one-column table whose cells hold the PackageManager objects
 * themselves. Each cell is drawn by handing the object to the packages-panel renderer that its
 * type provides, so the table itself never formats names.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.components

import com.intellij.openapi.project.Project
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

class PackageManagersModel(project: Project, packageManagers: List<PackageManager>)
  : ListTableModel<PackageManager>(arrayOf(NameColumn(project)), packageManagers) {

  class PackageManagerCellRenderer(val project: Project) : ColoredTableCellRenderer() {
    override fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int) {
      // Empties the renderer first, so the type's renderer appends to a blank cell.
      clear()
      // A null value or any other type leaves the cell blank.
      if (value != null && value is PackageManager) {
        value.type.getPackagesPanelRenderer().renderListPackageManager(project, value, this)
      }
    }
  }

  private class NameColumn(val project: Project) : ColumnInfo<PackageManager, PackageManager>(
    PackageManagerBundle.message("vcpkg.table.column.name")) {

    /**
     * Returns the item unchanged, so the renderer receives the whole object rather than text.
     */
    override fun valueOf(item: PackageManager?) = item

    /**
     * Every call builds a new renderer bound to the same project.
     */
    override fun getRenderer(item: PackageManager?): TableCellRenderer = PackageManagerCellRenderer(project)
  }
}
