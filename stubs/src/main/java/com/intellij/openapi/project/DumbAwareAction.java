// Stand-in for the host platform's DumbAwareAction.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Supplier;

/**
 * Adds only the DumbAware marker to AnAction; each constructor passes its arguments on unchanged,
 * and each create wraps the handler in an anonymous subclass whose actionPerformed calls it.
 */
public abstract class DumbAwareAction extends AnAction implements DumbAware {
  protected DumbAwareAction() {
  }

  protected DumbAwareAction(@Nullable Icon icon) {
    super(icon);
  }

  protected DumbAwareAction(@Nullable String text) {
    super(text);
  }

  protected DumbAwareAction(@NotNull Supplier<String> text) {
    super(text);
  }

  protected DumbAwareAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  protected DumbAwareAction(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  protected DumbAwareAction(@NotNull Supplier<String> text, @Nullable Icon icon) {
    super(text, icon);
  }

  /** An action with the text that runs the handler. */
  public static @NotNull DumbAwareAction create(@Nullable String text, @NotNull java.util.function.Consumer<? super com.intellij.openapi.actionSystem.AnActionEvent> actionPerformed) {
    return new DumbAwareAction(text) {
      @Override
      public void actionPerformed(@NotNull com.intellij.openapi.actionSystem.AnActionEvent e) {
        actionPerformed.accept(e);
      }
    };
  }

  /** An action that runs the handler when performed. */
  public static @NotNull DumbAwareAction create(@NotNull java.util.function.Consumer<? super com.intellij.openapi.actionSystem.AnActionEvent> actionPerformed) {
    return new DumbAwareAction() {
      @Override
      public void actionPerformed(@NotNull com.intellij.openapi.actionSystem.AnActionEvent e) {
        actionPerformed.accept(e);
      }
    };
  }
}
