// Stand-in for the host platform's ActionGroup: an action that holds other actions (a menu or toolbar
// section).
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
  private boolean popup;

  public ActionGroup() {
  }

  public ActionGroup(@Nullable String text, boolean popup) {
    super(text);
    this.popup = popup;
  }

  public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

  public boolean isPopup() {
    return popup;
  }

  public void setPopup(boolean popup) {
    this.popup = popup;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
