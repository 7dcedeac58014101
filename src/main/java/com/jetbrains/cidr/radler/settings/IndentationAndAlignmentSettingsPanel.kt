/*
 * Shows a C++ code style tab, "Indentation and Alignment", as an option table with a code preview.
 * The table is filled from the indentation group of RadCodeStyleSettings, and the C++ settings
 * provider then adjusts which options appear.
 */
package com.jetbrains.cidr.radler.settings

import com.intellij.application.options.codeStyle.OptionTableWithPreviewPanel
import com.intellij.lang.Language
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import com.jetbrains.cidr.lang.settings.CidrCodeStylePreview
import com.jetbrains.rider.cpp.fileType.CppLanguage

class IndentationAndAlignmentSettingsPanel(settings: CodeStyleSettings) : OptionTableWithPreviewPanel(settings) {
  init {
    // Runs the base panel's setup after construction, when the overrides below are in place to be
    // consulted.
    init()
  }
  override fun initTables() {
    processCustomOptions(RadCodeStyleSettings::class.java, "IndentationAndAlignment")
  }

  override fun getSettingsType(): LanguageCodeStyleSettingsProvider.SettingsType =
    LanguageCodeStyleSettingsProvider.SettingsType.LANGUAGE_SPECIFIC

  override fun getDefaultLanguage(): Language? = CppLanguage

  override fun getPreviewText(): String? {
    // Uses the sample file chosen for spacing settings and reads it as C++ for the preview.
    val fileName: String = CidrCodeStylePreview.getCodeSampleFileName(LanguageCodeStyleSettingsProvider.SettingsType.SPACING_SETTINGS)
    return CidrCodeStylePreview.getCodeSample(fileName, "cpp");
  }

  override fun customizeSettings() {
    // Restores the default option names, then lets the C++ provider, if one is registered,
    // customize this panel for the language-specific type.
    resetDefaultNames()
    LanguageCodeStyleSettingsProvider.forLanguage(CppLanguage)?.customizeSettings(this, settingsType)
  }

  override fun getTabTitle(): String {
    return "Indentation and Alignment";
  }
}
