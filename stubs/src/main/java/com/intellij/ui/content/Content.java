// Stand-in for the host platform's Content: one tab of a tool window.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface Content {
  JComponent getComponent();

  String getDisplayName();

  @Nullable Disposable getDisposer();

  void setDisposer(@Nullable Disposable disposer);

  @Nullable String getHelpId();

  void setHelpId(@Nullable String helpId);

  boolean isCloseable();

  void setCloseable(boolean closeable);
}
