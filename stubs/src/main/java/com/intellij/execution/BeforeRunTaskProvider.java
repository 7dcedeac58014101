// Stand-in for the host platform's BeforeRunTaskProvider: an extension that makes and runs one kind of before-run step.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class BeforeRunTaskProvider<T extends BeforeRunTask<?>> {
  public static final ExtensionPointName<BeforeRunTaskProvider<BeforeRunTask<?>>> EP_NAME =
    ExtensionPointName.create("com.intellij.stepsBeforeRunProvider");

  public abstract Key<T> getId();

  public abstract String getName();

  public @Nullable Icon getIcon() {
    return null;
  }

  /** The text that tells what the task does; the provider's name. */
  public String getDescription(@NotNull T task) {
    return getName();
  }

  /** Whether a configuration has at most one task of this kind. */
  public boolean isSingleton() {
    return false;
  }

  public abstract @Nullable T createTask(@NotNull RunConfiguration runConfiguration);

  public boolean canExecuteTask(@NotNull RunConfiguration configuration, @NotNull T task) {
    return true;
  }

  public abstract boolean executeTask(@NotNull DataContext context, @NotNull RunConfiguration configuration,
                                      @NotNull ExecutionEnvironment environment, @NotNull T task);
}
