/*
 * Wires a checkbox so that each click flips the stored skip-bodies indexer setting and sends the
 * settings through the panel. The new value comes from inverting the stored setting rather than
 * reading the box, so the box and the setting must start out in agreement. If the update future
 * completes with false, the setting and the box both return to the earlier value.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.InnerCell
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JCheckBox

/**
 * skipBodies failed to set - new change will be reset to previous
 */
class SkipBodiesCheckBoxConfigurator(private val cell: InnerCell, private val panel: ClangdIndexerPanel,
                                     private val project: Project,
                                     private val appConsoleView: ConsoleView) : (JBCheckBox) -> Unit {
    override fun invoke(applyToComponent: JBCheckBox) {
        with(applyToComponent) {
            addActionListener(object : ActionListener {
                override fun actionPerformed(it: ActionEvent) {
                    val cb: JCheckBox = applyToComponent
                    // Pending panel input is applied before the setting is changed and the update
                    // is requested.
                    panel.indexAppState.appPanel?.apply()
                    // For example, a stored true gives false here, whatever the box now shows.
                    val newSkipBodies = ClangdSettings.getInstance(project).indexerSkipBodies.not()
                    ClangdSettings.getInstance(project).indexerSkipBodies = newSkipBodies
                    // A true result keeps the new value. Only a false result reverts it.
                    panel.updateSettings(project, appConsoleView).thenAccept {
                        if (!it) {
                            // update failed
                            ClangdSettings.getInstance(project).indexerSkipBodies = newSkipBodies.not()
                            // roll back
                            cb.model.isSelected = newSkipBodies.not()
                        }
                    }
                }
            })
        }
    }
}
