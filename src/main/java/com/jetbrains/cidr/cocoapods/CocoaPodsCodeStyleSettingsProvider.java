/*
 * Adds a CocoaPods code style page that reuses the Ruby code style panel and Ruby custom settings,
 * matching the Ruby language that the Podfile type declares. createSettingsPage builds an
 * anonymous configurable whose panel edits the settings passed to it, and createCustomSettings
 * supplies the RubyCodeStyleSettings object that the panel works on.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.settings.RubyCodeStyleMainPanel;
import org.jetbrains.plugins.ruby.settings.RubyCodeStyleSettings;

public class CocoaPodsCodeStyleSettingsProvider extends CodeStyleSettingsProvider {
  @Override
  @NotNull
  public Configurable createSettingsPage(final CodeStyleSettings settings, final CodeStyleSettings originalSettings) {
    // The page title comes from getConfigurableDisplayName, so the page and the provider both show
    // CocoaPods.
    return new CodeStyleAbstractConfigurable(settings, originalSettings, getConfigurableDisplayName()) {
      @Override
      @NotNull
      protected CodeStyleAbstractPanel createPanel(@NotNull final CodeStyleSettings settings) {
        // The panel gets the configurable's current settings and the settings instance handed to
        // createPanel for editing.
        return new RubyCodeStyleMainPanel(getCurrentSettings(), settings);
      }

      @Override
      @Nullable
      public String getHelpTopic() {
        return "Code_Style_CocoaPods";
      }
    };
  }

  @Override
  @Nullable
  public String getConfigurableDisplayName() {
    return "CocoaPods";
  }

  @Nullable
  @Override
  public CustomCodeStyleSettings createCustomSettings(final CodeStyleSettings settings) {
    // Returns a new Ruby settings object bound to the given container, so the Ruby panel above
    // finds the options it edits.
    return new RubyCodeStyleSettings(settings);
  }
}
