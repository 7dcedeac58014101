package com.jetbrains.cidr.ui

/**
 * A combo box item that wraps a value; items of one class with equal values are equal, so a
 * freshly made item selects the one already listed.
 */
open class BaseComboItem(override val value: Any?) : ComboItem {
  override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass && (other as BaseComboItem).value == value

  override fun hashCode(): Int = javaClass.hashCode() * 31 + (value?.hashCode() ?: 0)

  override fun toString(): String = value.toString()
}
