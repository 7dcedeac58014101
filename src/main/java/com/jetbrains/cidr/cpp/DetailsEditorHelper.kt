package com.jetbrains.cidr.cpp

import javax.swing.JList
import javax.swing.ListModel

/**
 * Keeps a master list's selection sensible while its items change: after a change the same item
 * stays selected, or the one at the same place, or the last one.
 */
class DetailsEditorHelper(private val list: JList<*>, private val model: ListModel<*>, preselectedIndex: Int) {
  init {
    if (preselectedIndex >= 0) list.selectedIndex = preselectedIndex
  }

  fun restoreSelectionAfter(action: () -> Unit) {
    val selectedValue = list.selectedValue
    val selectedIndex = list.selectedIndex
    action()
    val size = model.size
    if (size == 0) {
      list.clearSelection()
      return
    }
    // a selection the action made itself is kept
    if (list.selectedIndex >= 0 && list.selectedValue !== selectedValue) return
    val sameItem = (0 until size).firstOrNull { model.getElementAt(it) === selectedValue }
    list.selectedIndex = sameItem ?: selectedIndex.coerceIn(0, size - 1)
  }
}
