// Stand-in for the host platform's UI DSL MutableProperty: a value read and written through a getter and a setter.
package com.intellij.ui.dsl.builder

interface MutableProperty<T> {
  fun get(): T

  fun set(value: T)
}

fun <T> MutableProperty(getter: () -> T, setter: (value: T) -> Unit): MutableProperty<T> = object : MutableProperty<T> {
  override fun get(): T = getter()

  override fun set(value: T) = setter(value)
}

/** The combo box shows the property's value; the panel's apply hands the picked item (none keeps the value) to it. */
@Suppress("UNCHECKED_CAST")
fun <T, C : com.intellij.openapi.ui.ComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<T>): Cell<C> =
  bind({ it.selectedItem as T? ?: prop.get() }, { comboBox, item -> comboBox.selectedItem = item }, prop)

/** The button shows the property's value; the panel's apply hands the state to it. */
fun <T : javax.swing.AbstractButton> Cell<T>.bindSelected(prop: MutableProperty<Boolean>): Cell<T> =
  bind(javax.swing.AbstractButton::isSelected, javax.swing.AbstractButton::setSelected, prop)

/** The field shows the property's value; the panel's apply hands the text to it. */
fun <T : com.intellij.openapi.ui.TextFieldWithBrowseButton> Cell<T>.bindText(prop: MutableProperty<String>): Cell<T> =
  bind(com.intellij.openapi.ui.TextFieldWithBrowseButton::getText, com.intellij.openapi.ui.TextFieldWithBrowseButton::setText, prop)

fun <T> kotlin.reflect.KMutableProperty0<T>.toMutableProperty(): MutableProperty<T> = MutableProperty({ get() }, { set(it) })
