package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.ui.DialogPanel
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.JComponent

// Runs the validator for the given value, then revalidates the enclosing dialog panel on the EDT.
private suspend fun BackgroundValidation.validateCurrent(currentValue: Any?, parameter: JComponent) {
    // The validation result is stored before the value it belongs to, so the value never appears
    // validated while the previous result is still in place.
    validationInfo = validator(currentValue)
    validatedValue = currentValue
    // ModalityState.any() lets this run while a modal dialog is showing.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        // The panel is re-validated only when the parameter sits inside a DialogPanel; otherwise
        // this does nothing.
        UIUtil.getParentOfType(DialogPanel::class.java, parameter)?.validateAll()
    }
}
