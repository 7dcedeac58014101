// Stand-in for the host platform's ContentsUtil: tab helpers of tool windows.
package com.intellij.util;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.NotNull;

public final class ContentsUtil {
  private ContentsUtil() {
  }

  /** Adds the tab in place of the tabs of the same name. */
  public static void addOrReplaceContent(@NotNull ContentManager manager, @NotNull Content content, boolean select) {
    for (Content old : manager.getContents()) {
      if (old != content && old.getDisplayName() != null && old.getDisplayName().equals(content.getDisplayName())) {
        manager.removeContent(old, true);
      }
    }
    manager.addContent(content);
  }
}
