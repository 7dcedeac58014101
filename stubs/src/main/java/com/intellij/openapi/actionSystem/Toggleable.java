// Stand-in for the host platform's Toggleable: marks an action whose presentation shows a selected state.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

public interface Toggleable {
  Key<Boolean> SELECTED_KEY = Key.create("selected");

  static boolean isSelected(@NotNull Presentation presentation) {
    return Boolean.TRUE.equals(presentation.getClientProperty(SELECTED_KEY));
  }

  static void setSelected(@NotNull Presentation presentation, boolean selected) {
    presentation.putClientProperty(SELECTED_KEY, selected);
  }
}
