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

/** The combo box shows the property's value; each pick is handed to the property. */
@Suppress("UNCHECKED_CAST")
fun <T, C : com.intellij.openapi.ui.ComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<T>): Cell<C> {
  component.selectedItem = prop.get()
  component.addActionListener { (component.selectedItem as T?)?.let { if (it != prop.get()) prop.set(it) } }
  return this
}

/** The button shows the property's value; each change is handed to the property. */
fun <T : javax.swing.AbstractButton> Cell<T>.bindSelected(prop: MutableProperty<Boolean>): Cell<T> {
  component.isSelected = prop.get()
  component.addItemListener { prop.set(component.isSelected) }
  return this
}

/** The field shows the property's value; each edit is handed to the property. */
fun <T : com.intellij.openapi.ui.TextFieldWithBrowseButton> Cell<T>.bindText(prop: MutableProperty<String>): Cell<T> {
  component.text = prop.get()
  component.textField.document.addDocumentListener(object : javax.swing.event.DocumentListener {
    override fun insertUpdate(e: javax.swing.event.DocumentEvent) = prop.set(component.text)
    override fun removeUpdate(e: javax.swing.event.DocumentEvent) = prop.set(component.text)
    override fun changedUpdate(e: javax.swing.event.DocumentEvent) = prop.set(component.text)
  })
  return this
}

fun <T> kotlin.reflect.KMutableProperty0<T>.toMutableProperty(): MutableProperty<T> = MutableProperty({ get() }, { set(it) })
