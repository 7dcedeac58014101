// Stand-in for the host platform's OptionTableWithPreviewPanel: a code style tab of custom options over a preview text.
package com.intellij.application.options.codeStyle;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class OptionTableWithPreviewPanel extends CodeStyleAbstractPanel implements CodeStyleSettingsCustomizable {
  /** An option shown in the table: the settings field, its title and group, and its choices if any. */
  public record Option(Class<? extends CustomCodeStyleSettings> settingsClass, String fieldName, String title, String groupName, List<Object> options) { }

  private final List<Option> myOptions = new ArrayList<>();

  protected OptionTableWithPreviewPanel(@NotNull CodeStyleSettings settings) {
    super(settings);
  }

  /** Fills the table: the panel's own options, then the language's customizations. */
  protected void init() {
    initTables();
    customizeSettings();
  }

  protected abstract void initTables();

  public abstract @NotNull LanguageCodeStyleSettingsProvider.SettingsType getSettingsType();

  public @Nullable Language getDefaultLanguage() {
    return null;
  }

  protected abstract @Nullable String getPreviewText();

  protected void customizeSettings() {
  }

  protected void resetDefaultNames() {
  }

  protected abstract String getTabTitle();

  public @NotNull List<Option> getOptions() {
    return myOptions;
  }

  @Override
  public void showCustomOption(@NotNull Class<? extends CustomCodeStyleSettings> settingsClass, @NotNull String fieldName, @NotNull String title,
                               @Nullable String groupName, Object... options) {
    myOptions.add(new Option(settingsClass, fieldName, title, groupName, java.util.Arrays.asList(options)));
  }
}
