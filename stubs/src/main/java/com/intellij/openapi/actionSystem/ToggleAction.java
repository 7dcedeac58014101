// Stand-in for the host platform's ToggleAction: an action with an on/off state; performing it flips the state.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Supplier;

public abstract class ToggleAction extends AnAction {
  public ToggleAction() {
  }

  public ToggleAction(@Nullable String text) {
    super(text);
  }

  public ToggleAction(@NotNull Supplier<String> text) {
    super(text);
  }

  public ToggleAction(@NotNull Supplier<String> text, @Nullable Icon icon) {
    super(text, icon);
  }

  public ToggleAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  public abstract boolean isSelected(@NotNull AnActionEvent e);

  public abstract void setSelected(@NotNull AnActionEvent e, boolean state);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // This stub only calls setSelected, while the platform also stores the new state as the
    // presentation's selected flag.
    setSelected(e, !isSelected(e));
  }
}
