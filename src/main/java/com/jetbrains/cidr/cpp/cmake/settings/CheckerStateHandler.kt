/*
 * Applies each CMake version check result to the text field.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.ui.ComponentValidator
import com.intellij.ui.components.fields.ExpandableTextField

internal class CheckerStateHandler(
    private val textField: ExpandableTextField,
    private val fieldExtension: CMakeProfileConfigurable.CMakeCheckerExtension
) : (CMakeProfileConfigurable.CMakeVersionCheckerState.Result) -> Unit {
    override fun invoke(it: CMakeProfileConfigurable.CMakeVersionCheckerState.Result) {
        val result = it
        // The extension is removed first so it can be added at most once, and it stays attached
        // only for results other than OK.
        textField.removeExtension(fieldExtension)
        fieldExtension.checkerState = result
        if (result != CMakeProfileConfigurable.CMakeVersionCheckerState.Result.OK) {
            textField.addExtension(fieldExtension)
        }
        // Once checking is over, any registered validator is revalidated so the field reflects the
        // new state.
        if (result != CMakeProfileConfigurable.CMakeVersionCheckerState.Result.CHECKING) {
            ComponentValidator.getInstance(textField).ifPresent(ComponentValidatorRevalidator)
        }
    }
}
