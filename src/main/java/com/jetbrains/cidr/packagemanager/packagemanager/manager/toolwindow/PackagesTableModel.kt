/*
 * Table model with two columns, name and version, over a list of displayable packages; column
 * headers come from the message bundle.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow

import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage

class PackagesTableModel(list: List<DisplayableDependencyPackage> = ArrayList()) : ListTableModel<DisplayableDependencyPackage>(
  arrayOf(NameColumn(), VersionColumn()), list
) {
  private class NameColumn : ColumnInfo<DisplayableDependencyPackage, String>(PackageManagerBundle.message("vcpkg.table.column.name")) {
    override fun valueOf(item: DisplayableDependencyPackage?): String? {
      return item?.name
    }
  }

  private class VersionColumn : ColumnInfo<DisplayableDependencyPackage, String>(PackageManagerBundle.message("vcpkg.table.column.version")) {
    override fun valueOf(item: DisplayableDependencyPackage?): String? {
      // A null item or a missing version gives a null cell value; otherwise the cell holds the
      // version's toString text.
      return item?.version?.toString()
    }
  }
}
