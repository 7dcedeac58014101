// Stand-in for the host platform's GuiUtils: runs a task on the event thread.
package com.intellij.ui;

import com.intellij.openapi.application.ModalityState;
import com.intellij.util.ModalityUiUtil;
import org.jetbrains.annotations.NotNull;

public final class GuiUtils {
  private GuiUtils() {
  }

  /** Runs at once on the event thread, else later on it. */
  public static void invokeLaterIfNeeded(@NotNull Runnable runnable, @NotNull ModalityState modalityState) {
    ModalityUiUtil.invokeLaterIfNeeded(modalityState, runnable);
  }

  /** Runs at once on the event thread, else later on it unless the condition says it expired. */
  public static void invokeLaterIfNeeded(@NotNull Runnable runnable, @NotNull ModalityState modalityState,
                                         @NotNull com.intellij.openapi.util.Condition<?> expired) {
    ModalityUiUtil.invokeLaterIfNeeded(modalityState, () -> {
      if (!((com.intellij.openapi.util.Condition<Object>)expired).value(null)) runnable.run();
    });
  }

  /** The host swaps in its own splitter; here the Swing split pane stays as it is. */
  public static void replaceJSplitPaneWithIDEASplitter(@NotNull javax.swing.JSplitPane splitPane) {
  }
}
