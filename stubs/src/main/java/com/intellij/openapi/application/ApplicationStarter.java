// Stand-in for the host platform's ApplicationStarter: a command the host runs by its name instead of opening its frame.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface ApplicationStarter {
  /** The name the command is started by, the first argument of the command line. */
  @Nullable String getCommandName();

  /** Called with the whole command line before the application starts. */
  default void premain(@NotNull List<String> args) {
  }

  /** Runs the command with the whole command line once the application has started. */
  void main(@NotNull String @NotNull [] args);
}
