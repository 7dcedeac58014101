/*
 * Fills one settings row with the configurable's build type combo box, stretched across the
 * resizable column, then adds a localized comment below it.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.cidr.cpp.CLionCMakeBundle

/**
 *
 * Class creates row with build type combobox and its comment.
 *
 */
class BuildTypeRow(private val owner: CreatePanelLambda) : (Row) -> Unit {
  override fun invoke(row: Row) {
    owner.configurable.buildTypeComboBox(row).resizableColumn().horizontalAlign(HorizontalAlign.FILL)
    row.comment(CLionCMakeBundle.message("cmake.settings.build.type.comment"))
  }
}
