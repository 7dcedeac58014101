// Stand-in for the host platform's ExperimentalUIConfigurable: the settings page of the new UI; a product gives the address of its new-UI page.
package com.intellij.ui;

import com.intellij.openapi.options.SearchableConfigurable;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public abstract class ExperimentalUIConfigurable implements SearchableConfigurable {
  /** The address of the page that explains the new UI; none unless a product names one. */
  public String getExploreNewUiUrl() {
    return null;
  }

  @Override
  public @NotNull String getId() {
    return "reference.settings.ide.settings.new.ui";
  }

  @Override
  public String getDisplayName() {
    return "New UI";
  }

  @Override
  public JComponent createComponent() {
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
