// Stand-in for the host platform's IdeFocusManager: moves keyboard focus; with no pending focus changes here, work runs at once.
package com.intellij.openapi.wm;

import org.jetbrains.annotations.NotNull;

import java.awt.Component;

public class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static @NotNull IdeFocusManager getGlobalInstance() {
    return INSTANCE;
  }

  public static @NotNull IdeFocusManager getInstance(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return INSTANCE;
  }

  public void doWhenFocusSettlesDown(@NotNull Runnable runnable) {
    runnable.run();
  }

  public @NotNull com.intellij.openapi.util.ActionCallback requestFocus(@NotNull Component component, boolean forced) {
    component.requestFocus();
    return com.intellij.openapi.util.ActionCallback.DONE;
  }

  public static @NotNull IdeFocusManager findInstanceByComponent(@NotNull Component component) {
    return INSTANCE;
  }
}
