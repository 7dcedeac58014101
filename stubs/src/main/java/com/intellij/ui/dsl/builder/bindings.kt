// Stand-in for the host platform's UI DSL getter/setter bindings: bindText and bindSelected with a
// getter and a setter.
@file:JvmName("GetterSetterBindings")
package com.intellij.ui.dsl.builder

import javax.swing.AbstractButton
import javax.swing.text.JTextComponent

/** The component shows the getter's value; the panel's apply hands the edited text to the setter. */
fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
  bind(JTextComponent::getText, JTextComponent::setText, MutableProperty(getter, setter))

/** The button shows the getter's value; the panel's apply hands the state to the setter. */
fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
  bind(AbstractButton::isSelected, AbstractButton::setSelected, MutableProperty(getter, setter))

/** The spinner shows the getter's value; the panel's apply hands the value to the setter. */
fun <T : javax.swing.JSpinner> Cell<T>.bindIntValue(getter: () -> Int, setter: (Int) -> Unit): Cell<T> =
  bind({ it.value as Int }, { spinner, value -> spinner.value = value }, MutableProperty(getter, setter))

/** Calls the listener with the new state each time the user checks or unchecks the box. */
fun <T : javax.swing.JCheckBox> Cell<T>.whenStateChangedFromUi(parentDisposable: com.intellij.openapi.Disposable? = null,
                                                              listener: (Boolean) -> Unit): Cell<T> {
  component.addItemListener { listener(component.isSelected) }
  return this
}

/** The button shows the property's value; the panel's apply stores the state in it. */
fun <T : AbstractButton> Cell<T>.bindSelected(prop: kotlin.reflect.KMutableProperty0<Boolean>): Cell<T> =
  bindSelected({ prop.get() }, { prop.set(it) })

/** The field shows the property's value; the panel's apply stores the text in it. */
@JvmName("bindTextComponentProperty")
fun <T : JTextComponent> Cell<T>.bindText(prop: kotlin.reflect.KMutableProperty0<String>): Cell<T> =
  bindText({ prop.get() }, { prop.set(it) })

/** The field shows the property's value; each edit is stored in the property. */
@JvmName("bindTextFieldWithBrowseButtonProperty")
fun <T : com.intellij.openapi.ui.TextFieldWithBrowseButton> Cell<T>.bindText(prop: kotlin.reflect.KMutableProperty0<String>): Cell<T> =
  bindText(MutableProperty({ prop.get() }, { prop.set(it) }))

/** Sets the text of the cell's component. */
fun <T : JTextComponent> Cell<T>.text(text: String): Cell<T> {
  component.text = text
  return this
}

/** Sets the text of a field with a browse button. */
@JvmName("textWithBrowseButton")
fun <T : com.intellij.openapi.ui.TextFieldWithBrowseButton> Cell<T>.text(text: String): Cell<T> {
  component.text = text
  return this
}

/** Binds the text of a field with a browse button to a getter and a setter. */
@JvmName("bindTextWithBrowseButton")
fun <T : com.intellij.openapi.ui.TextFieldWithBrowseButton> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> {
  component.text = getter()
  onApply { setter(component.text) }
  onReset { component.text = getter() }
  onIsModified { component.text != getter() }
  return this
}

/** A property over a nullable one that reads null as [defaultValue]. */
fun <T : Any> kotlin.reflect.KMutableProperty0<T?>.toNonNullableProperty(defaultValue: T): MutableProperty<T> =
  MutableProperty({ get() ?: defaultValue }, { set(it) })

/** The check box shows the property's state, and a click hands the new state to it. */
fun <T : com.intellij.util.ui.ThreeStateCheckBox> Cell<T>.bindState(
  property: com.intellij.openapi.observable.properties.ObservableMutableProperty<com.intellij.util.ui.ThreeStateCheckBox.State>): Cell<T> {
  component.state = property.get()
  property.afterChange { if (component.state != it) component.state = it }
  component.addActionListener {
    component.state = if (component.isSelected) com.intellij.util.ui.ThreeStateCheckBox.State.SELECTED else com.intellij.util.ui.ThreeStateCheckBox.State.NOT_SELECTED
    property.set(component.state)
  }
  return this
}


/** The component shows the getter's number; each edit that reads as a whole number is handed to the setter. */
fun <T : JTextComponent> Cell<T>.bindIntText(getter: () -> Int, setter: (Int) -> Unit): Cell<T> =
  bindText({ getter().toString() }, { text -> text.trim().toIntOrNull()?.let(setter) })

/** The component shows the property's number; each edit that reads as a whole number is set on it. */
fun <T : JTextComponent> Cell<T>.bindIntText(prop: MutableProperty<Int>): Cell<T> = bindIntText(prop::get, prop::set)
