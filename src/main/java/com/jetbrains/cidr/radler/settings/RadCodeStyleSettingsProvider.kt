/*
 * Registers the C++ code style: it attaches RadCodeStyleSettings to each settings object and
 * supplies a configurable whose panel is the tabbed RadCodeStyleMainPanel, titled with the C++
 * display name and listed among language settings.
 */
package com.jetbrains.cidr.radler.settings

import com.intellij.application.options.CodeStyleAbstractConfigurable
import com.intellij.application.options.CodeStyleAbstractPanel
import com.intellij.lang.Language
import com.intellij.openapi.options.Configurable
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import com.intellij.psi.codeStyle.DisplayPriority
import com.jetbrains.rider.cpp.fileType.CppLanguage

class RadCodeStyleSettingsProvider : CodeStyleSettingsProvider() {
  override fun getLanguage(): Language? = CppLanguage

  override fun createCustomSettings(settings: CodeStyleSettings): CustomCodeStyleSettings? {
    // A new instance is made for each CodeStyleSettings, so each holds its own option values.
    return RadCodeStyleSettings(settings)
  }

  override fun createSettingsPage(settings: CodeStyleSettings, originalSettings: CodeStyleSettings): Configurable {
    return object : CodeStyleAbstractConfigurable(settings, originalSettings, configurableDisplayName) {
      override fun getHelpTopic(): String? = "Code_Style_Radler"

      override fun createPanel(settings: CodeStyleSettings): CodeStyleAbstractPanel {
        // currentSettings comes from the configurable and settings from the caller; the panel
        // passes both to its tabbed base panel.
        return RadCodeStyleMainPanel(currentSettings, settings)
      }
    }
  }

  override fun getPriority(): DisplayPriority {
    return DisplayPriority.LANGUAGE_SETTINGS
  }

  override fun getConfigurableDisplayName(): String {
    // Also used as the page title that is passed to the configurable above.
    return CppLanguage.displayName
  }
}
