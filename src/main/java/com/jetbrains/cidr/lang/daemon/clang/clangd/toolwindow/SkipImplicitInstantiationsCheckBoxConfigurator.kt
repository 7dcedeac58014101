/*
 * Wires a checkbox so that each click flips the stored skip-implicit-instantiations setting and
 * sends the settings through the panel. The value is derived by inverting the stored setting, not
 * from the box state. The setting is written before the update is requested, and a false result
 * from the returned future puts both the setting and the box back.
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

class SkipImplicitInstantiationsCheckBoxConfigurator(
        private val cell: InnerCell, private val panel: ClangdIndexerPanel,
        private val project: Project, private val appConsoleView: ConsoleView
) : (JBCheckBox) -> Unit {
    override fun invoke(applyToComponent: JBCheckBox) {
        with(applyToComponent) {
            addActionListener(object : ActionListener {
                override fun actionPerformed(it: ActionEvent) {
                    val cb: JCheckBox = applyToComponent
                    panel.indexAppState.appPanel?.apply()
                    // For example, a stored false gives true here, which is then saved and sent.
                    val newSkipII = ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations.not()
                    ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations = newSkipII
                    // The rollback runs only when the future completes with false. A true result
                    // leaves the new value in place.
                    panel.updateSettings(project, appConsoleView).thenAccept {
                        if (!it) {
                            // update failed
                            ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations = newSkipII.not()
                            // roll back
                            cb.model.isSelected = newSkipII.not()
                        }
                    }
                }
            })
        }
    }
}
