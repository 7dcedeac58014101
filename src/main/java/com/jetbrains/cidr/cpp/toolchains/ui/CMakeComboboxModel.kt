/*
 * Combo box model for picking CMake. It orders entries as follows: the bundled CMake first, then
 * toolset-provided items, then plain files, then any other item, with the custom editable entry
 * last. Tooltips show the presentable path of a File, or of the File held inside a toolset item.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.isToolSetCMake
import com.jetbrains.cidr.cpp.toolchains.ToolsetCMakeItem
import com.jetbrains.cidr.ui.CustomEditableComboItem
import com.jetbrains.cidr.ui.getPresentablePath
import java.io.File

class CMakeComboboxModel(val toolSet: CPPToolSet) : ToolchainComboBoxModel(compareBy {
  /**
   * Lower ranks sort earlier. Unknown types get 20, which places them between files (2) and the
   * editable item (99).
   */
  when (it) {
    ToolchainPanel.BUNDLED_CMAKE_ITEM -> 0
    is ToolsetCMakeItem -> 1
    is File -> 2
    is CustomEditableComboItem -> 99
    else -> 20
  }
}) {
  override fun isToolsetFile(file: File): Boolean = toolSet.isToolSetCMake(file)
  override fun hasToolTipText(item: Any?): Boolean {
    return item is ToolsetCMakeItem || item is File
  }

  override fun getToolTipText(item: Any?): String? {
    // A ToolsetCMakeItem whose value is not a File gets no tooltip.
    val file = if (item is ToolsetCMakeItem) {
      item.value as? File
    }
    else item as? File
    return file?.getPresentablePath()
  }
}
