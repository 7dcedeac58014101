/*
 * Caches one validation result per extracted component value and runs the slow validator on the IO
 * dispatcher. Each curried check compares the current value with the last validated one. On a
 * match it returns the cached result. Otherwise it starts a background run and asks the enclosing
 * DialogPanel to validate again.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.validation.DialogValidation
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 *  Runs expensive [validator] in the background by not blocking the original validation action.
 */
internal class BackgroundValidation<T : JComponent, V>(
  private val coroutineScope: CoroutineScope,
  val valueExtractor: (T) -> V,
  internal val validator: (V) -> ValidationInfo?
) : DialogValidation.WithParameter<T> {
  /**
   * Value whose result is in validationInfo. It starts null, so the first check always launches
   * the validator.
   */
  internal var validatedValue: V? = null
  internal var validationInfo: ValidationInfo? = null

  /**
   * Each check extracts the current value and answers from the cache only for that exact value.
   */
  override fun curry(parameter: T): DialogValidation = DialogValidation {
    val currentValue = valueExtractor(parameter)

    if (currentValue == validatedValue) {
      validationInfo
    }
    else {
      coroutineScope.launch(Dispatchers.IO) {
        // The info is stored before the value, so a match on the new value finds its matching
        // result.
        validationInfo = validator(currentValue)
        validatedValue = currentValue

        // re-run the panel validation on the EDT so the cached result gets shown
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          // This second validation pass now hits the cached branch and shows the stored info.
          UIUtil.getParentOfType(DialogPanel::class.java, parameter)?.validateAll()
        }
      }
      // While the background run is pending, the field shows no error.
      null
    }
  }
}
