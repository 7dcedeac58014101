package com.jetbrains.cidr.ui

import org.jetbrains.annotations.Nls

/**
 * An item of a combo box that wraps a value.
 */
interface ComboItem {
  val value: Any?
}

/**
 * A value that is kept in the combo box but marked as no longer valid (e.g. a missing file).
 */
data class InvalidItem(override val value: Any?) : ComboItem

/**
 * An item that does something when chosen instead of becoming the selection.
 */
interface ActionComboItem : ComboItem {
  fun onSelected(comboBox: ActionItemsComboBox<*>)
}

abstract class BaseActionComboItem(@Nls(capitalization = Nls.Capitalization.Title) val itemText: String) : ActionComboItem {
  override val value: Any?
    get() = itemText

  override fun toString(): String = itemText
}
