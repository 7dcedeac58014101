/*
 * A new-project wizard step that blocks creation until
 * CMakeSTM32CubeMXProjectGenerator.validateStm32CubeMx reports the tool as usable. The
 * advanced-settings panel holds an error row with a link to the embedded settings. checkValid
 * hides or shows that row and sets the step's error text. It runs when the panel is selected and
 * again after the settings dialog closes.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.facet.ui.ValidationResult;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.projectWizard.AbstractNewProjectStep;
import com.intellij.ide.util.projectWizard.ProjectSettingsStepBase;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.platform.DirectoryProjectGenerator;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.labels.LinkLabel;
import com.jetbrains.cidr.cpp.embedded.EmbeddedBundle;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.EmbeddedSettingsConfigurable;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CMakeSTM32CubeMXProjectSettingsStep<T> extends ProjectSettingsStepBase<T> {
  private JBPanel<?> myPanel;

  public CMakeSTM32CubeMXProjectSettingsStep(DirectoryProjectGenerator<T> projectGenerator, AbstractNewProjectStep.AbstractCallback<T> callback) {
    super(projectGenerator, callback);
  }

  @Override
  public boolean isDumbAware() {
    return true;
  }

  @Override
  protected JPanel createAdvancedSettings() {
    // Must run before checkValid, because checkValid toggles this panel's visibility.
    myPanel = new JBPanel(new FlowLayout(FlowLayout.LEFT));
    myPanel.add(new JLabel(EmbeddedBundle.message("stm32cubemx.is.not.found"), AllIcons.General.Error, SwingConstants.LEADING));
    myPanel.add(new LinkLabel<>(EmbeddedBundle.message("embedded.settings.fix"), null, (linkLabel, o) -> {
      ShowSettingsUtil.getInstance().showSettingsDialog(null, EmbeddedSettingsConfigurable.class);
      // Revalidates right away, so fixing the tool path in the dialog clears the error without
      // reselecting the step.
      checkValid();
    }));
    return myPanel;
  }

  @Override
  public void onPanelSelected() {
    super.onPanelSelected();
    checkValid();
  }

  @Override
  public boolean checkValid() {
    ValidationResult stm32CubeMx = CMakeSTM32CubeMXProjectGenerator.validateStm32CubeMx();
    // Only a usable tool lets the base validation run. Otherwise the step fails with the
    // validator's message whatever the other fields hold.
    if (stm32CubeMx.isOk()) {
      myPanel.setVisible(false);
      setErrorText(null);
      return super.checkValid();
    }
    else {
      myPanel.setVisible(true);
      setErrorText(stm32CubeMx.getErrorMessage());
      return false;
    }
  }
}
