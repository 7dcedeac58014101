// Stand-in for the host platform's list cell renderer DSL (com.intellij.ui.dsl.listCellRenderer): a row of texts per list value.
package com.intellij.ui.dsl.listCellRenderer

import java.awt.Color
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.UIManager

class LcrTextInit {
  var foreground: Color? = null
  val greyForeground: Color get() = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
}

class LcrRow<T>(val value: T) {
  internal val texts = mutableListOf<String>()

  fun text(text: String, init: LcrTextInit.() -> Unit = {}) {
    LcrTextInit().init()
    texts += text
  }
}

/** A renderer that shows the texts [init] gives each value, one after the other. */
fun <T> listCellRenderer(init: LcrRow<T>.() -> Unit): ListCellRenderer<T> = object : ListCellRenderer<T> {
  private val label = DefaultListCellRenderer()

  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    val text = LcrRow(value).apply(init).texts.joinToString(" ")
    return label.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus)
  }
}
