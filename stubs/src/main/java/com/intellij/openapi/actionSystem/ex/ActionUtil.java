// Stand-in for the host platform's ActionUtil: keys of action presentations.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.util.Key;

public final class ActionUtil {
  public static final Key<Boolean> HIDE_DROPDOWN_ICON = Key.create("HIDE_DROPDOWN_ICON");

  private ActionUtil() {
  }

  /** Performs the action for the event: its update, then (if enabled) its actionPerformed. */
  public static void performActionDumbAwareWithCallbacks(@org.jetbrains.annotations.NotNull com.intellij.openapi.actionSystem.AnAction action,
                                                         @org.jetbrains.annotations.NotNull com.intellij.openapi.actionSystem.AnActionEvent event) {
    action.update(event);
    if (event.getPresentation().isEnabled()) {
      action.actionPerformed(event);
    }
  }
}
