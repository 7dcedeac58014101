/*
 * Creates the ClangFormatSettings custom settings for each CodeStyleSettings and shows no settings
 * page of its own.
 */
package com.jetbrains.cidr.radler.clangd.clangFormat

import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import com.jetbrains.clangFormat.settings.ClangFormatSettings

class RadlerClangFormatSettingsProvider : CodeStyleSettingsProvider() {
  override fun createCustomSettings(settings: CodeStyleSettings): CustomCodeStyleSettings? {
    return try {
      ClangFormatSettings(settings)
    }
    catch (_: NoClassDefFoundError) {
      null
    }
  }
  override fun hasSettingsPage(): Boolean = false


}
