// Stand-in for the host platform's UI DSL buttons group: radio buttons whose selected value is bound to a property.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import javax.swing.AbstractButton
import kotlin.reflect.KMutableProperty0

class ButtonsGroup(internal val dialogPanel: DialogPanel, internal val buttons: List<AbstractButton>) {
  /** Selects the button whose value is the property's, and stores the selected button's value on apply. */
  fun <T> bind(prop: KMutableProperty0<T>): ButtonsGroup = bind({ prop.get() }, { prop.set(it) })
}

/** Selects the button whose value is the property's, and stores the selected button's value on apply. */
fun <T> ButtonsGroup.bind(prop: KMutableProperty0<T>): ButtonsGroup = bind({ prop.get() }, { prop.set(it) })

/** Selects the button whose value the getter gives, and hands the selected button's value to the setter on apply. */
fun <T> ButtonsGroup.bind(getter: () -> T, setter: (T) -> Unit): ButtonsGroup {
  val group = javax.swing.ButtonGroup()
  buttons.forEach { group.add(it) }
  fun reset() {
    buttons.forEach { it.isSelected = it.getClientProperty("value") == getter() }
  }
  reset()
  dialogPanel.applyCallbacks.add {
    buttons.firstOrNull { it.isSelected }?.let {
      @Suppress("UNCHECKED_CAST")
      setter(it.getClientProperty("value") as T)
    }
  }
  dialogPanel.resetCallbacks.add { reset() }
  return this
}
