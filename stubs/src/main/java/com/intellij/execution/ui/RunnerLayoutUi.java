// Stand-in for the host platform's RunnerLayoutUi: the tabs of a run or debug session.
package com.intellij.execution.ui;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunnerLayoutUi {
  @Nullable Content findContent(@NotNull String key);

  @NotNull ActionCallback selectAndFocus(@Nullable Content content, boolean requestFocus, boolean forced);

  /** A new tab holding the component; it is shown once added. */
  default @NotNull Content createContent(@NotNull String contentId, @NotNull javax.swing.JComponent component, @NotNull String displayName,
                                         @Nullable javax.swing.Icon icon, @Nullable javax.swing.JComponent toFocus) {
    return com.intellij.ui.content.ContentFactory.getInstance().createContent(component, displayName, false);
  }

  /** Shows the tab; a layout with no tabs of its own ignores it. */
  default @NotNull Content addContent(@NotNull Content content) {
    return content;
  }

  /** Shows the tab in the cell of the layout's grid; a layout with no tabs of its own ignores the place. */
  default @NotNull Content addContent(@NotNull Content content, int defaultTabId, @NotNull com.intellij.execution.ui.layout.PlaceInGrid defaultPlace,
                                      boolean defaultIsMinimized) {
    return addContent(content);
  }

  /** The manager of the tabs; disposed when the session's view closes. */
  @NotNull com.intellij.ui.content.ContentManager getContentManager();

  /** The initial layout of the tabs. */
  default @NotNull com.intellij.execution.ui.layout.LayoutStateDefaults getDefaults() {
    return new com.intellij.execution.ui.layout.LayoutStateDefaults();
  }
}
