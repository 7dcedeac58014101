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
class CellBuilder<out T : JComponent>(val component: T)

fun <T : JComponent> CellBuilder<T>.applyToComponent(task: T.() -> Unit): CellBuilder<T> {
  component.task()
  return this
}

fun panel(init: LayoutBuilder.() -> Unit): DialogPanel {
  val panel = DialogPanel(GridLayout(0, 1))
  LayoutBuilder(panel).init()
  return panel
}
