/*
 * Adds the checkbox that enables the profile, bound two-way to the configurable's enabled
 * property, and names the component enable.checkbox.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.cpp.CLionCMakeBundle

/**
 *
 * Class creates enabled checkbox row
 *
 */
class EnableProfileRow(private val owner: CreatePanelLambda) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.checkBox(CLionCMakeBundle.message("cmake.settings.enable.profile.label"))
      .bindSelected(owner.configurable.profileEnabledProperty)
      .applyToComponent { name = "enable.checkbox" }
  }
}
