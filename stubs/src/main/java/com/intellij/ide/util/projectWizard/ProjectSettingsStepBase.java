// Stand-in for the host platform's ProjectSettingsStepBase: a wizard step whose panel holds a generator's advanced settings.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.wm.impl.welcomeScreen.AbstractActionWithPanel;
import com.intellij.platform.DirectoryProjectGenerator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ProjectSettingsStepBase<T> extends AbstractActionWithPanel {
  protected final DirectoryProjectGenerator<T> myProjectGenerator;
  protected final AbstractNewProjectStep.AbstractCallback<T> myCallback;

  public ProjectSettingsStepBase(@Nullable DirectoryProjectGenerator<T> projectGenerator,
                                 @Nullable AbstractNewProjectStep.AbstractCallback<T> callback) {
    myProjectGenerator = projectGenerator;
    myCallback = callback;
  }

  private @Nullable String myErrorText;

  /** Called each time the step is shown. */
  public void onPanelSelected() {
  }

  /** Whether the step's settings allow creating the project; the base has none of its own to check. */
  public boolean checkValid() {
    return true;
  }

  /** Shows the error under the settings; null clears it. */
  public void setErrorText(@Nullable String text) {
    myErrorText = text;
  }

  public @Nullable String getErrorText() {
    return myErrorText;
  }

  protected @Nullable JPanel createAdvancedSettings() {
    return null;
  }

  @Override
  public @NotNull JPanel createPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    JPanel advanced = createAdvancedSettings();
    if (advanced != null) panel.add(advanced);
    return panel;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    if (myCallback != null && myProjectGenerator != null) myCallback.consume(this, myProjectGenerator.createPeer());
  }
}
