// Stand-in for the host platform's UI DSL Panel: the rows of a panel built by the UI DSL, placed top to
// bottom; as in the host, the cells of its rows are the panel's own components.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

open class Panel(val container: JPanel, val dialogPanel: DialogPanel) {
  init {
    container.layout = BoxLayout(container, BoxLayout.Y_AXIS)
  }

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(container, dialogPanel)
    if (label != null) row.label(label)
    row.init()
    return row
  }

  fun row(init: Row.() -> Unit): Row = row(null, init)

  fun separator(): Row = row { cell(JSeparator()) }

  fun panel(init: Panel.() -> Unit): Row = row { cell(JPanel().also { Panel(it, dialogPanel).init() }) }

  fun group(title: String? = null, init: Panel.() -> Unit): Row = row {
    cell(JPanel().also {
      it.border = BorderFactory.createTitledBorder(title ?: "")
      Panel(it, dialogPanel).init()
    })
  }

  fun collapsibleGroup(title: String, init: Panel.() -> Unit): CollapsibleRow {
    val row = CollapsibleRow(container, dialogPanel)
    val content = JPanel()
    row.cell(JLabel(title))
    row.cell(content)
    Panel(content, dialogPanel).init()
    return row
  }

  fun indent(init: Panel.() -> Unit): Row = panel(init)

  /** The rows [init] adds, held in one panel so they can be shown or enabled together. */
  fun rowsRange(init: Panel.() -> Unit): RowsRange {
    val rangePanel = JPanel()
    Panel(rangePanel, dialogPanel).init()
    container.add(rangePanel)
    return RowsRange(rangePanel)
  }

  /** One row holding the cells of [column1] and then those of [column2]. */
  fun twoColumnsRow(column1: (Row.() -> Unit)?, column2: (Row.() -> Unit)? = null): Row = row {
    column1?.invoke(this)
    column2?.invoke(this)
  }

  /** A titled group of rows whose radio buttons form one group (see [bind]). */
  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup {
    val before = container.componentCount
    group(title, init)
    val buttons = mutableListOf<javax.swing.AbstractButton>()
    fun collect(c: java.awt.Component) {
      if (c is javax.swing.JRadioButton) buttons.add(c)
      if (c is java.awt.Container) c.components.forEach { collect(it) }
    }
    for (index in before until container.componentCount) collect(container.getComponent(index))
    return ButtonsGroup(dialogPanel, buttons)
  }
}
