// Stand-in for the host platform's DumbAwareToggleAction: a toggle action available while indexing.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.ToggleAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Supplier;

/**
 * Passes each constructor's arguments on to ToggleAction unchanged and adds only the DumbAware
 * marker.
 */
public abstract class DumbAwareToggleAction extends ToggleAction implements DumbAware {
  protected DumbAwareToggleAction() {
  }

  protected DumbAwareToggleAction(@Nullable String text) {
    super(text);
  }

  protected DumbAwareToggleAction(@NotNull Supplier<String> text) {
    super(text);
  }

  protected DumbAwareToggleAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }
}
