/*
 * A combo-box item that wraps a value and shows its toolset's CMake title as its display text.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.ui.BaseComboItem

open class ToolsetCMakeItem(val toolset: CPPToolSet, value: Any?) : BaseComboItem(value) {

  override fun toString(): String = toolset.toolSetCMakeTitle
}
