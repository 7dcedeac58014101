// Stand-in for the host platform's XDebugSessionTab: the tab of a debug session with its layout of contents.
package com.intellij.xdebugger.impl.ui;

import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XDebugSessionTab {
  @NotNull RunnerLayoutUi getUi();

  @Nullable RunContentDescriptor getRunContentDescriptor();

  /** The content of that id; a content the user closed is shown again. */
  default @Nullable Content findOrRestoreContentIfNeeded(@NotNull String contentId) {
    return getUi().findContent(contentId);
  }
}
