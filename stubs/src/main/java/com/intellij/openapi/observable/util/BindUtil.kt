// Stand-in for the host platform's BindUtil: keeps a Swing component and an observable property in step.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import javax.swing.AbstractButton

object BindUtil {
  @JvmStatic
  fun <B : AbstractButton> bind(button: B, property: ObservableMutableProperty<Boolean>): B {
    button.isSelected = property.get()
    button.addItemListener { if (property.get() != button.isSelected) property.set(button.isSelected) }
    property.afterChange { if (button.isSelected != it) button.isSelected = it }
    return button
  }
}
