package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox

/**
 * Set up on the toolchain combo box of a profile page: the combo box is disposed together with the
 * page.
 */
internal class ToolchainComboBoxConfig(private val configurable: CMakeProfileConfigurable) : (CPPToolchainsComboBox) -> Unit {
  override fun invoke(comboBox: CPPToolchainsComboBox) {
    Disposer.register(configurable, comboBox)
  }
}
