/*
 * Builds the profile name row: the name field takes the spare width, and for profiles not taken
 * from a preset a share checkbox and a help icon follow.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.cpp.CLionCMakeBundle

internal class NameFieldRow(private val configurable: CMakeProfileConfigurable) : (Row) -> Unit {
  override fun invoke(row: Row) {
    with(configurable) { row.nameField() }.resizableColumn().align(AlignX.FILL)
    // Preset-derived profiles get no sharing toggle.
    if (!configurable.fromPreset) {
      @Suppress("DialogTitleCapitalization")
      row.checkBox(CLionCMakeBundle.message("cmake.settings.share.profile.checkbox"))
        .bindSelected(configurable.sharingEnabledProperty)
        .gap(RightGap.SMALL)
      row.contextHelp(CLionCMakeBundle.message("cmake.settings.share.profile.checkbox.tooltip"))
    }
  }
}
