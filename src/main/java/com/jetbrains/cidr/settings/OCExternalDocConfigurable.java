/*
 * Connects the external documentation browser setting to a settings page. createComponent builds
 * the panel and loads the stored value; isModified compares the panel's choice with the stored
 * one; apply writes the choice back and reset reloads it. The panel exists only between
 * createComponent and disposeUIResources, so isModified, apply and reset need createComponent to
 * have run first.
 */
package com.jetbrains.cidr.settings;

import com.intellij.openapi.options.Configurable;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.documentation.settings.OCExternalDocSettings;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class OCExternalDocConfigurable implements Configurable {
  private OCExternalDocOptionsPanel myPanel;

  @Override
  public @Nls String getDisplayName() {
    return AppCodeBundle.message("configurable.OCExternalDocConfigurable.display.name");
  }

  @Override
  public @NotNull String getHelpTopic() {
    return "Settings__External_Documentation";
  }

  @Override
  public @Nullable JComponent createComponent() {
    myPanel = new OCExternalDocOptionsPanel();
    myPanel.loadSettings(OCExternalDocSettings.getInstance());
    return myPanel.getRoot();
  }

  @Override
  public boolean isModified() {
    return !OCExternalDocSettings.getInstance().getBrowser().equals(myPanel.getBrowser());
  }

  @Override
  public void apply() {
    OCExternalDocSettings.getInstance().setBrowser(myPanel.getBrowser());
  }

  @Override
  public void reset() {
    myPanel.loadSettings(OCExternalDocSettings.getInstance());
  }

  @Override
  public void disposeUIResources() {
    myPanel = null;
  }
}
