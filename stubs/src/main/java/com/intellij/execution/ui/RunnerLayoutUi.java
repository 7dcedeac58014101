// Stand-in for the host platform's RunnerLayoutUi: the tabs of a run or debug session.
package com.intellij.execution.ui;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunnerLayoutUi {
  @Nullable Content findContent(@NotNull String key);

  @NotNull ActionCallback selectAndFocus(@Nullable Content content, boolean requestFocus, boolean forced);

  /** The initial layout of the tabs. */
  default @NotNull com.intellij.execution.ui.layout.LayoutStateDefaults getDefaults() {
    return new com.intellij.execution.ui.layout.LayoutStateDefaults();
  }
}
