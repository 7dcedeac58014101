/*
 * List-backed table model with a name column and a version column, whose headers are bundle
 * messages. Each column reads its cell from the package in that row, and a null row gives a null
 * cell.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.toolwindow

import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage

/**
 * Packages in a table: name and version.
 */
class PackagesTableModel(list: List<DisplayableDependencyPackage> = ArrayList()) : ListTableModel<DisplayableDependencyPackage>(
  arrayOf(NameColumn(), VersionColumn()), list
) {
  private class NameColumn : ColumnInfo<DisplayableDependencyPackage, String>(PackageManagerBundle.message("vcpkg.table.column.name")) {
    override fun valueOf(item: DisplayableDependencyPackage?): String? = item?.name
  }

  private class VersionColumn : ColumnInfo<DisplayableDependencyPackage, String>(PackageManagerBundle.message("vcpkg.table.column.version")) {
    /**
     * A package with no version leaves its version cell null instead of showing placeholder text.
     */
    override fun valueOf(item: DisplayableDependencyPackage?): String? = item?.version?.toString()
  }
}
