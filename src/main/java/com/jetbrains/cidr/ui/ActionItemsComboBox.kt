package com.jetbrains.cidr.ui

import com.intellij.openapi.ui.ComboBox
import java.awt.event.ItemEvent
import javax.swing.ComboBoxEditor

/**
 * A combo box whose list may hold [ActionComboItem]s: choosing one runs its action, and the combo
 * box becomes editable for the items the predicate accepts.
 */
open class ActionItemsComboBox<E> @JvmOverloads constructor(
  val isItemEditablePredicate: ((ActionItemsComboBox<E>, E) -> Boolean)? = null,
  comboBoxEditor: ComboBoxEditor? = null,
) : ComboBox<E>() {
  init {
    if (comboBoxEditor != null) {
      setEditor(comboBoxEditor)
    }
  }

  override fun setSelectedItem(anObject: Any?) {
    if (anObject is ActionComboItem) {
      if (!restoreLastSelectedItem) model.selectedItem = null
      // the item listeners learn which action item was chosen (the toolchain debugger's custom kind)
      fireItemStateChanged(ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, anObject, ItemEvent.SELECTED))
      anObject.onSelected(this)
      return
    }
    super.setSelectedItem(anObject)
    updateEditableState(anObject, isPopupVisible, false)
  }

  @Suppress("UNCHECKED_CAST")
  fun isItemEditable(item: Any?): Boolean {
    val predicate = isItemEditablePredicate ?: return false
    return item != null && predicate(this, item as E)
  }

  protected open fun updateEditableState(item: Any?, isPopupVisible: Boolean, isPopupMenuClosing: Boolean) {
    if (item is ActionComboItem || isPopupVisible || isItemEditablePredicate == null) return
    setEditable(isItemEditable(item))
  }

  fun getUnwrappedComboBoxEditor(): ComboBoxEditor? = getEditor()

  private var restoreLastSelectedItem = true

  /** Whether choosing an action item keeps the item selected before it (else the selection is cleared). */
  fun setRestoreLastSelectedItem(restore: Boolean) {
    restoreLastSelectedItem = restore
  }
}
