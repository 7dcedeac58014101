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
