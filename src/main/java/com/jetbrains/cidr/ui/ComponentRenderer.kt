/*
 * Shared helpers for writing text fragments into a SimpleColoredComponent. Each fragment is grayed
 * or marked as an error unless the cell is selected, in which case regular attributes are used.
 * appendValue also shows a placeholder message for a null value, chosen by whether the list has
 * any items.
 */
package com.jetbrains.cidr.ui

import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes

import javax.swing.Icon

interface ComponentRenderer {
    var icon: Icon?
        get() = component.icon
        set(value) {
            component.icon = value
        }

    val component: SimpleColoredComponent

    fun append(value: Any) {
        append(value, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    }

    fun append(value: Any, attributes: SimpleTextAttributes) {
        component.append(value.toString(), attributes)
    }

    fun appendGrayed(value: Any?, state: ItemState) {
        append(value.toString(), grayedAttributes(state))
    }

    fun appendError(value: Any?, state: ItemState) {
        append(value.toString(), errorAttributes(state))
    }

    fun appendValue(value: Any?, state: ItemState) {
        // Example: a null value in an empty model shows the no-variants message; with three items
        // in the model it shows the not-selected message.
        val valueToAppend: Any = value ?: if (state.list.model.size == 0)
            CidrUtilUiBundle.message("cpp.toolchains.item.parameterNoVariants")
        else
            CidrUtilUiBundle.message("cpp.toolchains.item.parameterNotSelected")

        // Only a placeholder on an unselected row is grayed; real values stay regular.
        append(valueToAppend, grayedAttributesUnless(value != null || state.isSelected))
    }

    companion object {
        private fun unlessSelected(isSelected: Boolean, attributes: SimpleTextAttributes) =
                if (isSelected) SimpleTextAttributes.REGULAR_ATTRIBUTES else attributes

        fun errorAttributesUnless(isSelected: Boolean) = unlessSelected(isSelected, SimpleTextAttributes.ERROR_ATTRIBUTES)
        fun grayedAttributesUnless(isSelected: Boolean) = unlessSelected(isSelected, SimpleTextAttributes.GRAYED_ATTRIBUTES)

        fun errorAttributes(state: ItemState) = errorAttributesUnless(state.isSelected)
        fun grayedAttributes(state: ItemState) = grayedAttributesUnless(state.isSelected)
    }
}
