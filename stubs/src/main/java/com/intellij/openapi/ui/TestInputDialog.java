// Stand-in for the host platform's TestInputDialog: what a test types into the input dialogs.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

public interface TestInputDialog {
  /** The text typed for the dialog with that message; null cancels it. */
  @Nullable String show(String message);

  default @Nullable String show(String message, @Nullable InputValidator validator) {
    return show(message);
  }
}
