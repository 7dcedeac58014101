// Stand-in for the host platform's NewWelcomeScreen: there is no welcome screen here, so an action's icon stays as it is.
package com.intellij.openapi.wm.impl.welcomeScreen;

import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

public final class NewWelcomeScreen {
  private NewWelcomeScreen() {
  }

  public static void updateNewProjectIconIfWelcomeScreen(@NotNull AnActionEvent e) {
  }

  /** Whether the action runs on the welcome screen; there is none here. */
  public static boolean isNewWelcomeScreen(@NotNull AnActionEvent e) {
    return false;
  }
}
