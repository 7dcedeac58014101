// Stand-in for the host platform's WriteCommandAction: runs the given code as one named command (here simply at once).
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WriteCommandAction {
  private WriteCommandAction() {
  }

  public static @NotNull Builder writeCommandAction(@Nullable Project project) {
    return new Builder(project);
  }

  public static final class Builder {
    private final Project project;
    private String name;
    private UndoConfirmationPolicy policy = UndoConfirmationPolicy.DEFAULT;

    private Builder(Project project) {
      this.project = project;
    }

    public @NotNull Builder withName(@Nullable String name) {
      this.name = name;
      return this;
    }

    public @NotNull Builder withUndoConfirmationPolicy(@NotNull UndoConfirmationPolicy policy) {
      this.policy = policy;
      return this;
    }

    public <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
      // Unlike the platform, which runs the action as a command inside a write action, this stub
      // just runs it and ignores the name, policy and project.
      action.run();
    }
  }
}
