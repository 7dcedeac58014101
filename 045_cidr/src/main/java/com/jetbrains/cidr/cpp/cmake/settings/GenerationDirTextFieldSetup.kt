/*
 * Links a generation-directory field to the configurable in both directions: one listener reacts
 * after generationDirProperty changes, and another watches edits to the field's document.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.ui.TextFieldWithBrowseButton

internal class GenerationDirTextFieldSetup(private val configurable: CMakeProfileConfigurable) : (TextFieldWithBrowseButton) -> Unit {
  override fun invoke(p1: TextFieldWithBrowseButton) {
    val component = p1

    configurable.generationDirProperty.afterChange(generationDirChangeListener(component))
    component.textField.document.addDocumentListener(generationDirDocumentListener(this, component))
  }
}
