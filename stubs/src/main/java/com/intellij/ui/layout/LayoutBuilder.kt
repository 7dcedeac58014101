// Stand-in for the host platform's first UI DSL (com.intellij.ui.layout): rows of labelled components on a panel.
package com.intellij.ui.layout

import com.intellij.openapi.ui.DialogPanel
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class LayoutBuilder(val panel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row()
    row.dialogPanel = panel
    if (label != null) row.add(JLabel(label))
    row.init()
    panel.add(row.component)
    return row
  }

  /** A row of its own, placed below the rows before it. */
  fun blockRow(init: Row.() -> Unit): Row = row(null, init)

  /** A titled group of rows. */
  fun titledRow(title: String, init: LayoutBuilder.() -> Unit): Row {
    val row = row(title) {}
    init()
    return row
  }
}

class Row {
  val component: JPanel = JPanel()

  fun add(component: JComponent) {
    this.component.add(component)
  }

  operator fun <T : JComponent> T.invoke(): T {
    this@Row.add(this)
    return this
  }

  val grow: CCFlags get() = CCFlags.grow
  val pushY: CCFlags get() = CCFlags.pushY
  val growX: CCFlags get() = CCFlags.growX

  /** A text field bound to [prop]. */
  fun textField(prop: kotlin.reflect.KMutableProperty0<String>): CellBuilder<com.intellij.ui.components.JBTextField> {
    val field = com.intellij.ui.components.JBTextField()
    add(field)
    return CellBuilder(field, dialogPanel).withBinding({ it.text }, { c, v -> c.text = v }, prop.toBinding())
  }

  /** An expandable text field bound to [prop]; the popup editor shows the text as parameters, one a line. */
  fun expandableTextField(prop: kotlin.reflect.KMutableProperty0<String>): CellBuilder<com.intellij.ui.components.fields.ExpandableTextField> {
    val field = com.intellij.ui.components.fields.ExpandableTextField()
    add(field)
    return CellBuilder(field, dialogPanel).withBinding({ it.text }, { c, v -> c.text = v }, prop.toBinding())
  }

  /** Places the component with layout constraints; the stand-in layout ignores them. */
  operator fun <T : JComponent> T.invoke(vararg constraints: CCFlags): CellBuilder<T> {
    this@Row.add(this)
    return CellBuilder(this, dialogPanel)
  }

  /** A nested cell whose components are placed on this row. */
  fun cell(isVerticalFlow: Boolean = false, isFullWidth: Boolean = false, init: Row.() -> Unit) {
    init()
  }

  fun label(text: String): CellBuilder<JLabel> {
    val label = JLabel(text)
    add(label)
    return CellBuilder(label, dialogPanel)
  }

  /** The panel the row is on; its apply and reset move bound values. */
  var dialogPanel: DialogPanel? = null

  /** A checkbox bound to [prop]: reset shows the property, apply stores the box. */
  fun checkBox(text: String, prop: kotlin.reflect.KMutableProperty0<Boolean>): CellBuilder<com.intellij.ui.components.JBCheckBox> {
    val box = com.intellij.ui.components.JBCheckBox(text)
    box.isSelected = prop.get()
    dialogPanel?.resetCallbacks?.add { box.isSelected = prop.get() }
    dialogPanel?.applyCallbacks?.add { prop.set(box.isSelected) }
    dialogPanel?.isModifiedCallbacks?.add { box.isSelected != prop.get() }
    add(box)
    return CellBuilder(box)
  }
}

/** A component placed on a row of the first UI DSL. */
class CellBuilder<out T : JComponent>(val component: T, val dialogPanel: DialogPanel? = null) {
  /** Reset shows the bound value in the component; apply stores the component's value. */
  fun <V> withBinding(componentGet: (T) -> V, componentSet: (T, V) -> Unit, binding: PropertyBinding<V>): CellBuilder<T> {
    componentSet(component, binding.get())
    dialogPanel?.resetCallbacks?.add { componentSet(component, binding.get()) }
    dialogPanel?.applyCallbacks?.add { binding.set(componentGet(component)) }
    dialogPanel?.isModifiedCallbacks?.add { componentGet(component) != binding.get() }
    return this
  }

  /** Validation while typing; the stand-in dialog shows no validation. */
  fun withValidationOnInput(callback: ValidationInfoBuilder.(T) -> com.intellij.openapi.ui.ValidationInfo?): CellBuilder<T> = this

  /** Validation on apply; the stand-in dialog shows no validation. */
  fun withValidationOnApply(callback: ValidationInfoBuilder.(T) -> com.intellij.openapi.ui.ValidationInfo?): CellBuilder<T> = this

  fun onApply(callback: () -> Unit): CellBuilder<T> {
    dialogPanel?.applyCallbacks?.add(callback)
    return this
  }

  /** Layout constraints; the stand-in layout ignores them. */
  fun constraints(vararg constraints: CCFlags): CellBuilder<T> = this

  /** Components of one size group get one width; the stand-in layout ignores it. */
  fun sizeGroup(name: String): CellBuilder<T> = this

  fun focused(): CellBuilder<T> {
    component.requestFocusInWindow()
    return this
  }
}

/** Layout constraints of the first UI DSL. */
enum class CCFlags { grow, pushY, growX, push }

/** A value read and written through a getter and a setter. */
class PropertyBinding<V>(val get: () -> V, val set: (V) -> Unit)

fun <V> kotlin.reflect.KMutableProperty0<V>.toBinding(): PropertyBinding<V> = PropertyBinding({ get() }, { set(it) })


fun <T : JComponent> CellBuilder<T>.applyToComponent(task: T.() -> Unit): CellBuilder<T> {
  component.task()
  return this
}

fun panel(init: LayoutBuilder.() -> Unit): DialogPanel {
  val panel = DialogPanel(GridLayout(0, 1))
  LayoutBuilder(panel).init()
  return panel
}
