/*
 * Builds the tabbed C++ code style page: the base tabs first, then the indentation tab, then one
 * tab for each C++ provider that has no page of its own.
 */
package com.jetbrains.cidr.radler.settings

import com.intellij.application.options.TabbedLanguageCodeStylePanel
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider
import com.jetbrains.rider.cpp.fileType.CppLanguage

class RadCodeStyleMainPanel(
    currentSettings: CodeStyleSettings,
    settings: CodeStyleSettings
) : TabbedLanguageCodeStylePanel(CppLanguage, currentSettings, settings) {

  override fun initTabs(settings: CodeStyleSettings) {
    super.initTabs(settings)
    addTab(IndentationAndAlignmentSettingsPanel(settings))
    for (provider in CodeStyleSettingsProvider.EXTENSION_POINT_NAME.extensionList) {
      // A provider with its own page is shown there; only the remaining providers are added here,
      // through the deprecated createTab.
      if (provider.language == CppLanguage && !provider.hasSettingsPage()) {
        @Suppress("DEPRECATION")
        createTab(provider)
      }
    }
  }
}
