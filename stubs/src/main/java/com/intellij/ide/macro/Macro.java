// Stand-in for the host platform's Macro: a $Name$ placeholder expanded in run configuration fields.
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public abstract class Macro {
  public abstract @NotNull String getName();

  public abstract @NotNull String getDescription();

  /** The expanded text; null where the macro has no value in the context. */
  public @org.jetbrains.annotations.Nullable String expand(@NotNull com.intellij.openapi.actionSystem.DataContext dataContext) {
    return null;
  }

  /** The expanded text of one occurrence, {@code $Name$} or {@code $Name(args)$}; by default the macro's value. */
  public @org.jetbrains.annotations.Nullable String expandOccurence(@NotNull com.intellij.openapi.actionSystem.DataContext dataContext,
                                                                  @NotNull String occurence) {
    return expand(dataContext);
  }

  /** Thrown when the user cancels a macro that asks for input. */
  public static class ExecutionCancelledException extends Exception {
  }
}
