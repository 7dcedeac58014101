/*
 * Builds the toolchain row: a full-width combo box bound to the configurable's toolchain name
 * property and backed by the parent's toolchains combo box, which is stored on the configurable
 * and disposed with it.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsUIUtils

class ToolchainRow(private val owner: CreatePanelLambda) : (Row) -> Unit {
  override fun invoke(row: Row) {
    owner.configurable.toolchainComboBox =
      CPPToolchainsUIUtils.toolchainComboBox(row, owner.configurable.toolchainNameProperty,
                                             owner.configurable.parent.toolchainsCombobox)
        .horizontalAlign(HorizontalAlign.FILL).applyToComponent { Disposer.register(owner.configurable, this) }
        .component

    // The manage-toolchains link appears only for non-default projects and calls
    // openToolchainsSettings.
    if (!owner.configurable.project.isDefault) {
      row.link(CLionCMakeBundle.message("cmake.settings.toolchain.manage.link.text")) {
        owner.configurable.openToolchainsSettings()
      }
    }
  }
}
