// Stand-in for the host platform's CommandProcessor: runs undoable commands; here the runnable runs at once.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  public static @NotNull CommandProcessor getInstance() {
    return INSTANCE;
  }

  public void executeCommand(@Nullable Project project, @NotNull Runnable runnable, @Nullable String name, @Nullable Object groupId) {
    runnable.run();
  }

  public void executeCommand(@Nullable Project project, @NotNull Runnable runnable, @Nullable String name, @Nullable Object groupId,
                             @NotNull UndoConfirmationPolicy policy) {
    runnable.run();
  }

  public void markCurrentCommandAsGlobal(@Nullable Project project) {
  }

  /** Runs the action outside undo history. */
  public void runUndoTransparentAction(@NotNull Runnable action) {
    action.run();
  }
}
