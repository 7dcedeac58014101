/*
 * Backs a one-column table of vcpkg package managers, where each row's cell value is the manager
 * object itself. The column hands that object to a renderer, which wipes the earlier text and then
 * delegates drawing to the package manager type's packages-panel renderer, together with the
 * project.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components

import com.intellij.openapi.project.Project
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.VcpkgPackageManagerType
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

class PackageManagersModel(project: Project, packageManagers: List<VCPKGPackageManager>)
    : ListTableModel<VCPKGPackageManager>(arrayOf(NameColumn(project)), packageManagers) {

    private class NameColumn(val project: Project) : ColumnInfo<VCPKGPackageManager, VCPKGPackageManager>(PackageManagerBundle.message("vcpkg.table.column.name")) {
        /**
         * Returning the item itself lets the renderer read any property of the manager rather than
         * a preformatted string.
         */
        override fun valueOf(item: VCPKGPackageManager?): VCPKGPackageManager? = item
        override fun getRenderer(item: VCPKGPackageManager?): TableCellRenderer = PackageManagerCellRenderer(project)
    }

    class PackageManagerCellRenderer(val project: Project) : ColoredTableCellRenderer() {
        override fun customizeCellRenderer(table: JTable,
                                           value: Any?,
                                           selected: Boolean,
                                           hasFocus: Boolean,
                                           row: Int,
                                           column: Int) {
            clear()
            // clear() runs first, so a null or foreign value leaves the cell blank instead of
            // showing the previous row's text.
            if (value == null || value !is VCPKGPackageManager) return
            VcpkgPackageManagerType.packagesPanelRenderer.renderListPackageManager(project, value, this)
        }
    }
}
