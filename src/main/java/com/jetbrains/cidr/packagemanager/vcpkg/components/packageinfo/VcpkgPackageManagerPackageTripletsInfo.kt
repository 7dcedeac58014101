package com.jetbrains.cidr.packagemanager.vcpkg.components.packageinfo

import com.intellij.icons.AllIcons
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.roots.IconActionComponent
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import kotlin.Pair
import javax.swing.JPanel

/**
 * Class that stores list of triplets, that have a package installed
 *
 * @param tripletsVisibility Observable map where key is a string - triplet system name.
 * Value is pair of:
 * - AtomicProperty<Boolean> whether the row of the triplet is visible
 * - AtomicProperty<String> triplet name in readable form of text for user.
 *  Example: x86 Windows Dynamic
 */
internal class VcpkgPackageManagerPackageTripletsInfo(tripletsVisibility: AtomicProperty<Map<String, Pair<AtomicProperty<Boolean>, AtomicProperty<String>>>>,
                                             val parent: VcpkgPackageManagerPackageDataInfo) : JPanel() {

    init {
        // The whole list is rebuilt on every change of the map, not patched per triplet.
        tripletsVisibility.afterChange {

            // Clears the previous panel so rows are not duplicated on each rebuild.
            this.removeAll()

            val thePanel = panel {
                it.forEach { (systemName, properties) ->
                    row {
                        // The initial text is read here, and bindText keeps it updated when the
                        // readable name property changes later.
                        label(properties.second.get())
                                .applyToComponent  {this.font =  JBFont.label().asPlain().deriveFont(JBUI.scale(12f)) }
                                .bindText(properties.second)
                        // The lambda captures this row's system name, so each button acts on its
                        // own triplet.
                        cell(IconActionComponent(
                                AllIcons.General.InlineRefresh,
                                AllIcons.General.InlineRefresh,
                                PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.action.upgrade.tooltip"))
                        { parent.upgrade(systemName) })

                        cell(IconActionComponent(
                                AllIcons.Actions.Close,
                                AllIcons.Actions.Close,
                                PackageManagerBundle.message("vcpkg.toolwindow.package.triplet.action.remove.tooltip"))
                        { parent.remove(systemName) })
                    }.visibleIf(properties.first)
                }
            }
            this.add(thePanel)
            // Lays out and repaints the new rows now, as the panel may be shown already.
            this.revalidate()
            this.repaint()
        }
    }
}
