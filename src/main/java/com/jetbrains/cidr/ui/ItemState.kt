/*
 * Holds the cell context a printer uses when rendering one list item.
 */
package com.jetbrains.cidr.ui

import javax.swing.JList

data class ItemState(
  val list: JList<*>,
  val index: Int,
  val isSelected: Boolean,
  val hasFocus: Boolean,
)
