// Stand-in for the host platform's ModalityUiUtil: runs a task on the event thread in a modality state.
package com.intellij.util;

import com.intellij.openapi.application.ModalityState;
import org.jetbrains.annotations.NotNull;

import javax.swing.SwingUtilities;

public final class ModalityUiUtil {
  private ModalityUiUtil() {
  }

  /** Runs at once on the event thread, else later on it. */
  public static void invokeLaterIfNeeded(@NotNull ModalityState modalityState, @NotNull Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }
}
