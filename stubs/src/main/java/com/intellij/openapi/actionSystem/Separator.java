// Stand-in for the host platform's Separator: the line between groups of actions; it does nothing itself.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public final class Separator extends AnAction {
  private static final Separator INSTANCE = new Separator();

  public static @NotNull Separator getInstance() {
    return INSTANCE;
  }

  public static @NotNull Separator create() {
    return new Separator();
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }

  public Separator() {
  }

  /** A separator with a title over the next group. */
  public Separator(@org.jetbrains.annotations.Nullable String text) {
    super(text);
  }
}
