// Stand-in for the host platform's CheckboxAction: a toggle action shown as a check box.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ToggleAction;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class CheckboxAction extends ToggleAction {
  protected CheckboxAction() {
  }

  protected CheckboxAction(@Nullable String text) {
    super(text);
  }

  protected CheckboxAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }
}
