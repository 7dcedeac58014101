/*
 * Registers the naming-convention tab for OCLanguage code style settings, creating an
 * OCNamingConventionConfigurable bound to the given settings on each request and reusing its
 * title. Because hasSettingsPage returns false, it does not ask for a separate settings page.
 */
package com.jetbrains.cidr.lang.settings;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleConfigurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.jetbrains.cidr.lang.OCLanguage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNamingConventionSettingsProvider extends CodeStyleSettingsProvider {
  @NotNull
  @Override
  public CodeStyleConfigurable createConfigurable(@NotNull CodeStyleSettings settings, @NotNull CodeStyleSettings modelSettings) {
    return new OCNamingConventionConfigurable(settings);
  }

  @Nullable
  @Override
  public String getConfigurableDisplayName() {
    return OCNamingConventionConfigurable.TAB_NAME;
  }

  @Override
  public boolean hasSettingsPage() {
    return false;
  }

  @Nullable
  @Override
  public Language getLanguage() {
    return OCLanguage.getInstance();
  }
}
