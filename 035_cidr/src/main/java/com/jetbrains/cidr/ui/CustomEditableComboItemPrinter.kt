package com.jetbrains.cidr.ui

/**
 * Shows a "custom ..." entry by its text, greyed, so it stands apart from the real values.
 */
object CustomEditableComboItemPrinter : BaseItemPrinter<CustomEditableComboItem>(filterByClass<CustomEditableComboItem>()) {
  override fun ComponentRenderer.renderValue(value: CustomEditableComboItem, state: ItemState) {
    appendGrayed(value.itemText, state)
  }
}
