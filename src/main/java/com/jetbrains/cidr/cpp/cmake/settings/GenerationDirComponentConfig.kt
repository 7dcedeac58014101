package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer

/**
 * Set up on the generation-dir field of a profile page: the field is disposed together with the
 * page.
 */
internal class GenerationDirComponentConfig(private val configurable: CMakeProfileConfigurable) : (TextFieldWithBrowseButton) -> Unit {
  override fun invoke(field: TextFieldWithBrowseButton) {
    Disposer.register(configurable, field)
  }
}
