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
}

fun panel(init: LayoutBuilder.() -> Unit): DialogPanel {
  val panel = DialogPanel(GridLayout(0, 1))
  LayoutBuilder(panel).init()
  return panel
}
