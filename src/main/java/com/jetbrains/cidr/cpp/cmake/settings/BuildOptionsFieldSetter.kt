/*
 * Sets the placeholder text of the cell's expandable text field; the cast fails if the component
 * is another type.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.dsl.builder.Cell

class BuildOptionsFieldSetter(private val cellBuilder: Cell<*>) : (String) -> Unit {
    override fun invoke(it: String) {
        (cellBuilder.component as ExpandableTextField).emptyText.text = it
    }
}
