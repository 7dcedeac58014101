// Stand-in for the host platform's LanguageCodeStyleSettingsProvider: a language's code style options, defaults and preview samples.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the platform class, this stub does not extend CodeStyleSettingsProvider, so it has no
 * settings page, custom settings or display name of its own.
 */
public abstract class LanguageCodeStyleSettingsProvider {
  public static final ExtensionPointName<LanguageCodeStyleSettingsProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.langCodeStyleSettingsProvider");

  public enum SettingsType {
    BLANK_LINES_SETTINGS, SPACING_SETTINGS, WRAPPING_AND_BRACES_SETTINGS, INDENT_SETTINGS, COMMENTER_SETTINGS, LANGUAGE_SPECIFIC
  }

  public abstract @NotNull Language getLanguage();

  public abstract @Nullable String getCodeSample(@NotNull SettingsType settingsType);

  public void customizeSettings(@NotNull CodeStyleSettingsCustomizable consumer, @NotNull SettingsType settingsType) {
  }

  public void customizeDefaults(@NotNull CommonCodeStyleSettings commonSettings, @NotNull CommonCodeStyleSettings.IndentOptions indentOptions) {
  }

  public @Nullable IndentOptionsEditor getIndentOptionsEditor() {
    return null;
  }

  /** The registered provider of the language; null where none is registered. */
  public static @Nullable LanguageCodeStyleSettingsProvider forLanguage(@NotNull Language language) {
    return EP_NAME.findFirstSafe(provider -> provider.getLanguage().equals(language));
  }
}
