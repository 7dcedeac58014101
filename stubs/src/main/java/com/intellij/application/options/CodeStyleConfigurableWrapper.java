// Stand-in for the host platform's CodeStyleConfigurableWrapper: the settings page of one code style settings provider, with its tabs.
package com.intellij.application.options;

import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class CodeStyleConfigurableWrapper implements Configurable {
  private final CodeStyleSettingsProvider myProvider;
  private String mySelectedTab;

  public CodeStyleConfigurableWrapper(@NotNull CodeStyleSettingsProvider provider) {
    myProvider = provider;
  }

  /** The class of the provider the page shows. */
  public @NotNull Class<?> getOriginalClass() {
    return myProvider.getClass();
  }

  public void selectTab(@NotNull String tab) {
    mySelectedTab = tab;
  }

  @Override
  public String getDisplayName() {
    return myProvider.getConfigurableDisplayName();
  }

  @Override
  public @Nullable JComponent createComponent() {
    return null;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}
