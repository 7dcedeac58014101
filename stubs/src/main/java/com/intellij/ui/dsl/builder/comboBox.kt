// Stand-in for the host platform's UI DSL combo box binding: bindItem.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.ComboBox

/** The combo box shows the property's value and sets the property when another item is picked. */
@Suppress("UNCHECKED_CAST")
fun <T, C : ComboBox<T>> Cell<C>.bindItem(property: ObservableMutableProperty<T>): Cell<C> {
  component.selectedItem = property.get()
  property.afterChange { if (component.selectedItem != it) component.selectedItem = it }
  component.addActionListener { (component.selectedItem as T?)?.let { if (it != property.get()) property.set(it) } }
  return this
}

/** The combo box shows the getter's value; each pick is handed to the setter. */
@Suppress("UNCHECKED_CAST")
fun <T, C : javax.swing.JComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> {
  component.selectedItem = getter()
  component.addActionListener { setter(component.selectedItem as T?) }
  return this
}
