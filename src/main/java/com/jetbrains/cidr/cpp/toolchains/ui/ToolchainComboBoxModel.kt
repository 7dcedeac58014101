/*
 * Combo box model for toolchain items that passes the supplied comparator to
 * SortedCollectionComboBoxModel, with overridable hooks for toolset-file detection and tooltips.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.jetbrains.cidr.ui.SortedCollectionComboBoxModel
import com.jetbrains.cidr.ui.areEqualFiles
import java.io.File
import java.util.Comparator

/**
 * The superclass receives an equality check under which two items match if areEqualFiles holds or
 * they are equal by ==.
 */
open class ToolchainComboBoxModel(comparator: Comparator<Any?>)
  : SortedCollectionComboBoxModel<Any?>(comparator, { a, b -> areEqualFiles(a, b) || a == b })
{
  // Defaults report no toolset files and no tooltips; subclasses override these.
  open fun isToolsetFile(file: File): Boolean {
    return false
  }

  open fun hasToolTipText(item: Any?): Boolean {
    return false
  }

  open fun getToolTipText(item: Any?): String? = null
}
