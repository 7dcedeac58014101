// Stand-in for the host platform's SingleConfigurableEditor: a dialog that shows one settings page and applies it on OK.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class SingleConfigurableEditor extends DialogWrapper {
  private final Configurable myConfigurable;

  public SingleConfigurableEditor(@Nullable Project project, @NotNull Configurable configurable, @NotNull IdeModalityType ideModalityType) {
    super(project, true, ideModalityType);
    myConfigurable = configurable;
    setTitle(configurable.getDisplayName());
    init();
  }

  public @NotNull Configurable getConfigurable() {
    return myConfigurable;
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return myConfigurable.createComponent();
  }

  @Override
  protected void doOKAction() {
    try {
      if (myConfigurable.isModified()) myConfigurable.apply();
    }
    catch (ConfigurationException e) {
      // A failed apply keeps the dialog open and shows nothing here; the platform's dialog shows
      // the error's message to the user.
      return;
    }
    super.doOKAction();
  }

  @Override
  protected void dispose() {
    myConfigurable.disposeUIResources();
    super.dispose();
  }
}
