/*
 * A Swing table model that shows the dialog's rows in three columns: a checkbox, the package name
 * and the version. The checkbox column does not pass plain booleans. For both painting and editing
 * it binds a fresh JBCheckBox to the row's isSelected property, so a click writes straight into
 * the same property that the dialog later filters on. The name and version columns are read-only
 * text taken from the row.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows.manifestswitch

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.util.BindUtil
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.render.RenderingUtil
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import java.awt.Component
import java.util.EventObject
import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

class SwitchToManifestModeWindowTableModel(val packages: List<SwitchToManifestModeWindowTableData>) :
    ListTableModel<SwitchToManifestModeWindowTableData>(
        arrayOf(
            SwitchColumn(),
            NameColumn(),
            VersionColumn()
        ), packages
    ) {

    private class SwitchColumn :
        ColumnInfo<SwitchToManifestModeWindowTableData, ObservableMutableProperty<Boolean>>(null) {

        /**
         * A new renderer is created for each row, bound to that row's property, so it ignores the
         * value argument it is given.
         */
        private class ObservableBooleanCellRenderer(val item: ObservableMutableProperty<Boolean>) :
            BorderLayoutPanel(), TableCellRenderer {
            override fun getTableCellRendererComponent(
                table: JTable?,
                value: Any?,
                selected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component? {
                if (table == null) return null
                // A new checkbox is bound on every paint, so the box always shows the property's
                // current state.
                val checkBox = BindUtil.bind(JBCheckBox(), item)
                checkBox.isOpaque = true
                // Colours come from the table, so a checkbox in a selected row matches the row
                // highlight.
                checkBox.foreground = RenderingUtil.getForeground(table, selected)
                checkBox.background = RenderingUtil.getBackground(table, selected)
                addToCenter(panel {
                    row {
                        cell(checkBox).align(AlignX.CENTER)
                    }
                })
                return this
            }
        }

        class ObservableBooleanCellEditor(val item: ObservableMutableProperty<Boolean>) :
            AbstractCellEditor(), TableCellEditor {
            val checkBox = BindUtil.bind(JBCheckBox(), item)
            /**
             * Returns the state as the string "true" or "false". The real value has already been
             * written to the property through the binding.
             */
            override fun getCellEditorValue(): String {
                return item.get().toString()
            }

            /**
             * Returning false means that clicking the checkbox does not move the table's row
             * selection.
             */
            override fun shouldSelectCell(anEvent: EventObject?): Boolean {
                return false
            }

            override fun getTableCellEditorComponent(
                table: JTable?,
                value: Any?,
                selected: Boolean,
                row: Int,
                column: Int
            ): Component {
                val borderPanel = BorderLayoutPanel()
                borderPanel.addToCenter(panel {
                    row {
                        cell(checkBox).align(AlignX.CENTER)
                    }
                })
                checkBox.isSelected = item.get()
                // Editing stops as soon as the box is clicked, so one click toggles the value and
                // returns the cell to its renderer.
                checkBox.addActionListener { _ ->
                    stopCellEditing()
                }
                return borderPanel
            }
        }

        /**
         * The column's value is the property object rather than a Boolean, and the custom renderer
         * and editor read it through their bound item.
         */
        override fun valueOf(item: SwitchToManifestModeWindowTableData?): ObservableMutableProperty<Boolean>? {
            return item?.isSelected
        }

        override fun isCellEditable(item: SwitchToManifestModeWindowTableData?): Boolean {
            return true
        }

        override fun getEditor(item: SwitchToManifestModeWindowTableData?): TableCellEditor? {
            // With no row, the editor from ColumnInfo is used instead of a bound checkbox.
            if (item == null) return super.getEditor(null)
            return ObservableBooleanCellEditor(item.isSelected)
        }

        override fun getCustomizedRenderer(
            item: SwitchToManifestModeWindowTableData?,
            renderer: TableCellRenderer?
        ): TableCellRenderer? {
            // With no row, the renderer passed in is kept unchanged.
            if (item == null) return renderer
            return ObservableBooleanCellRenderer(item.isSelected)
        }
    }

    private class NameColumn :
        ColumnInfo<SwitchToManifestModeWindowTableData, String>(PackageManagerBundle.message("switch.to.manifest.mode.window.table.package.name")) {
        override fun valueOf(item: SwitchToManifestModeWindowTableData?): String? {
            return item?.name
        }
    }

    private class VersionColumn :
        ColumnInfo<SwitchToManifestModeWindowTableData, String>(PackageManagerBundle.message("switch.to.manifest.mode.window.table.version.name")) {
        override fun valueOf(item: SwitchToManifestModeWindowTableData?): String? {
            // The version is shown using its toString form, and a null row gives null.
            return item?.version?.toString()
        }
    }
}
