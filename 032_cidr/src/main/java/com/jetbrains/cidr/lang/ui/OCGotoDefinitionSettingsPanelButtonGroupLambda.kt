/*
 * Fills a Boolean-bound button group with two rows, one radio button each; choosing a button
 * writes its value (false first, then true) to the group's property.
 */
package com.jetbrains.cidr.lang.ui

import com.intellij.ui.layout.RowBuilderWithButtonGroupProperty
import com.jetbrains.cidr.lang.OCBundle

private class OCGotoDefinitionSettingsPanelButtonGroupLambda(
    private val buttonGroup: RowBuilderWithButtonGroupProperty<Boolean>
) : () -> Unit {
    override fun invoke() {
        buttonGroup.apply {
            row {
                radioButton(OCBundle.message("goto.definition.settings.toggle.assoc.off"), false)
            }
            row {
                radioButton(OCBundle.message("goto.definition.settings.toggle.assoc.on"), true)
            }
        }
    }

}
