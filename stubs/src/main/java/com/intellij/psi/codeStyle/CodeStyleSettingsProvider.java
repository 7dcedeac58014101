// Stand-in for the host platform's CodeStyleSettingsProvider: contributes custom code style settings and their page.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CodeStyleSettingsProvider {
  public static final ExtensionPointName<CodeStyleSettingsProvider> EXTENSION_POINT_NAME =
    ExtensionPointName.create("com.intellij.codeStyleSettingsProvider");

  public @Nullable CustomCodeStyleSettings createCustomSettings(@NotNull CodeStyleSettings settings) {
    return null;
  }

  public @Nullable Configurable createSettingsPage(@NotNull CodeStyleSettings settings, @NotNull CodeStyleSettings modelSettings) {
    return null;
  }

  public @Nullable String getConfigurableDisplayName() {
    Language language = getLanguage();
    return language != null ? language.getDisplayName() : null;
  }

  public @NotNull DisplayPriority getPriority() {
    return DisplayPriority.OTHER_SETTINGS;
  }

  public boolean hasSettingsPage() {
    return true;
  }

  public @Nullable Language getLanguage() {
    return null;
  }
  /** The page (or tab) editing settings; modelSettings are the settings the page shows until applied. */
  public @Nullable CodeStyleConfigurable createConfigurable(@NotNull CodeStyleSettings settings, @NotNull CodeStyleSettings modelSettings) {
    return null;
  }
}
