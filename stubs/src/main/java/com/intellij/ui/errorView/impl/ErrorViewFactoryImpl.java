// Stand-in for the host platform's ErrorViewFactoryImpl: takes an error view's tab out of its tool window.
package com.intellij.ui.errorView.impl;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public final class ErrorViewFactoryImpl {
  private ErrorViewFactoryImpl() {
  }

  public static void removeFromContentManager(@NotNull ContentManager contentManager, @NotNull JComponent errorTreeView) {
    for (Content content : contentManager.getContentsList()) {
      if (content.getComponent() == errorTreeView) {
        contentManager.removeContent(content, true);
        return;
      }
    }
  }
}
