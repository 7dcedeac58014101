/*
 * Creates the toolchain combo box through the toolchainComboBox helper, bound to
 * toolchainNameProperty and fed by the parent's getToolchainsCombobox() result, then stores the
 * component on the configurable.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.toolchains.toolchainComboBox

internal class ToolchainRow(private val configurable: CMakeProfileConfigurable) : (Row) -> Unit {
  override fun invoke(row: Row) {
    configurable.toolchainComboBox = toolchainComboBox(row, configurable.toolchainNameProperty,
                                                                            configurable.parent.getToolchainsCombobox())
      .align(AlignX.FILL)
      .applyToComponent(ToolchainComboBoxConfig(configurable)).component
    // The manage-toolchains link is left out for the default project; clicking it runs
    // ManageToolchainsLink.
    if (!configurable.project.isDefault) {
      row.link(CLionCMakeBundle.message("cmake.settings.toolchain.manage.link.text"), action = ManageToolchainsLink(configurable))
    }
  }
}
