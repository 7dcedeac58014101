// Stand-in for the host platform's TabbedLanguageCodeStylePanel: a language's code style panel made of tabs.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public abstract class TabbedLanguageCodeStylePanel extends CodeStyleAbstractPanel {
  private final Language myLanguage;
  private final CodeStyleSettings myCurrentSettings;
  private List<Object> myTabs;

  protected TabbedLanguageCodeStylePanel(@NotNull Language language, @NotNull CodeStyleSettings currentSettings, @NotNull CodeStyleSettings settings) {
    super(settings);
    myLanguage = language;
    myCurrentSettings = currentSettings;
  }

  public @NotNull Language getDefaultLanguage() {
    return myLanguage;
  }

  /** The tabs, made on first request by initTabs. */
  public @NotNull List<Object> getTabs() {
    if (myTabs == null) {
      myTabs = new ArrayList<>();
      initTabs(getSettings());
    }
    return myTabs;
  }

  /** The base panel adds no tabs of its own here. */
  protected void initTabs(@NotNull CodeStyleSettings settings) {
  }

  protected void addTab(@NotNull CodeStyleAbstractPanel tab) {
    myTabs.add(tab);
  }

  /** A tab for a provider without its own page: the provider itself stands for the tab. */
  @Deprecated
  protected void createTab(@NotNull CodeStyleSettingsProvider provider) {
    myTabs.add(provider);
  }
}
