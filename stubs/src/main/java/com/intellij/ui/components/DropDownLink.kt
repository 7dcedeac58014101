// Stand-in for the host platform's DropDownLink: a link that opens a popup the given function makes.
package com.intellij.ui.components

import com.intellij.openapi.ui.popup.JBPopup
import javax.swing.JLabel

open class DropDownLink<T>(val item: T, private val popupBuilder: (DropDownLink<T>) -> JBPopup) : JLabel(item.toString()) {
  /** What a click does: builds the popup (it is not shown here). */
  fun createPopup(): JBPopup = popupBuilder(this)

  /** The text shown for an item. */
  open fun itemToString(item: T): String = item.toString()

  /** How the popup draws the items. */
  open fun createRenderer(): javax.swing.ListCellRenderer<in T> =
    javax.swing.ListCellRenderer<T> { list, value, index, selected, focus ->
      javax.swing.DefaultListCellRenderer().getListCellRendererComponent(list, itemToString(value), index, selected, focus)
    }
}
