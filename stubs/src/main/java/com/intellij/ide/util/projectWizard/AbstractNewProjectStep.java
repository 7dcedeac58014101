// Stand-in for the host platform's AbstractNewProjectStep: the new-project wizard step and its callback.
package com.intellij.ide.util.projectWizard;

import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.openapi.wm.impl.welcomeScreen.AbstractActionWithPanel;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractNewProjectStep<T> {
  /** Called when the user confirms a step: creates the project with the step's settings. */
  public static class AbstractCallback<T> {
    public void consume(@NotNull AbstractActionWithPanel step, @NotNull ProjectGeneratorPeer<T> peer) {
    }
  }
}
