/*
 * When chosen, makes the combo box editable and clears its selection so a custom value can be
 * typed.
 */
package com.jetbrains.cidr.ui

import org.jetbrains.annotations.Nls

open class CustomEditableComboItem(@Nls(capitalization = Nls.Capitalization.Title) itemText: String) :
    BaseActionComboItem(itemText) {
    override fun onSelected(comboBox: ActionItemsComboBox<*>) {
        comboBox.setEditable(true)
        comboBox.model.selectedItem = null
    }
}
