/*
 * Adds a nested row under the given titled row and places a new Swing ButtonGroup there, bound to
 * a property built from the settings.
 */
package com.jetbrains.cidr.lang.ui

import com.intellij.ui.layout.Row
import com.intellij.ui.layout.toBinding
import com.jetbrains.cidr.lang.settings.OCGotoDefinitionSettings
import javax.swing.ButtonGroup

private class OCGotoDefinitionSettingsPanelRowLambda(
    private val settings: OCGotoDefinitionSettings
) : (Row) -> Unit {
    override fun invoke(titledRow: Row) {
        titledRow.apply {
            row {
                // the radio buttons of the group are bound to this setting
                val binding = OCGotoDefinitionSettingsPanelSettingProperty(settings).toBinding()
                // A fresh ButtonGroup per invocation keeps these radio buttons mutually exclusive
                // only among themselves; the group content receives this row plus the binding.
                withButtonGroup(
                    ButtonGroup(),
                    OCGotoDefinitionSettingsPanelButtonGroup(this, binding)
                )
            }
        }
    }
}
