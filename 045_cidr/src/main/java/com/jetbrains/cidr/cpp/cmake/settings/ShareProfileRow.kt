/*
 * Lays out the profile name field in the resizable full-width column. For profiles not created
 * from a preset, it also adds a share checkbox bound to the sharing property and a context help
 * icon.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.cidr.cpp.CLionCMakeBundle

/**
 *
 * Class creates row with profile's name and share profile checkbox
 *
 */
class ShareProfileRow(private val owner: CreatePanelLambda) : (Row) -> Unit {
  override fun invoke(row: Row) {
    owner.configurable.nameField(row).resizableColumn().horizontalAlign(HorizontalAlign.FILL)
    // Preset profiles show only the name field, with neither checkbox nor help.
    if (!owner.configurable.fromPreset) {
      row.checkBox(CLionCMakeBundle.message("cmake.settings.share.profile.checkbox"))
        .bindSelected(owner.configurable.sharingEnabledProperty)
        .gap(RightGap.SMALL)
      row.contextHelp(CLionCMakeBundle.message("cmake.settings.share.profile.checkbox.tooltip"))
    }
  }
}
