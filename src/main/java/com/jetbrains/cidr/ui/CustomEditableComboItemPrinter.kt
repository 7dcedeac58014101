package com.jetbrains.cidr.ui

/**
 * Shows a "custom ..." entry by its text, greyed, so it stands apart from the real values.
 */
object CustomEditableComboItemPrinter : ItemPrinter {
  override fun canRender(item: Any?): Boolean = item is CustomEditableComboItem

  override fun ComponentRenderer.render(item: Any?, state: ItemState, isValid: Boolean) {
    appendGrayed((item as CustomEditableComboItem).itemText, state)
  }
}
