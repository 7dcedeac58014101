/*
 * Hands each code style settings container a new OCCodeStyleSettings of its own. It also reports
 * the OC language, so the platform files these custom settings under that language.
 */
package com.jetbrains.cidr.lang.settings;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.jetbrains.cidr.lang.OCLanguage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the C/C++/Objective-C custom code style settings (OCCodeStyleSettings) to every code
 * style settings container.
 */
public class OCCodeStyleSettingsProvider extends CodeStyleSettingsProvider {
  @NotNull
  @Override
  public CustomCodeStyleSettings createCustomSettings(@NotNull CodeStyleSettings settings) {
    return new OCCodeStyleSettings(settings);
  }

  @Nullable
  @Override
  public Language getLanguage() {
    // The shared OCLanguage instance; returning it ties these settings to C/C++/Objective-C.
    return OCLanguage.getInstance();
  }
}
