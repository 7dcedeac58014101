// Stand-in for the host platform's Content: one tab of a tool window, holding user data.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface Content extends com.intellij.openapi.util.UserDataHolder, Disposable {
  JComponent getComponent();

  String getDisplayName();

  @Nullable Disposable getDisposer();

  void setDisposer(@Nullable Disposable disposer);

  @Nullable String getHelpId();

  void setHelpId(@Nullable String helpId);

  boolean isCloseable();

  void setCloseable(boolean closeable);

  @Nullable javax.swing.Icon getIcon();

  void setIcon(@Nullable javax.swing.Icon icon);

  /** A tab owns nothing of its own; what is registered under it is disposed with it. */
  /** Closing the tab; what is registered under it is disposed with it by the Disposer. */
  @Override
  default void dispose() {
  }

  /** Whether the tab is still usable; a tab stays valid until its manager drops it. */
  default boolean isValid() {
    return true;
  }

  /** Whether the tab is the one shown; a tab of no shown manager is not. */
  default boolean isSelected() {
    return false;
  }

  /** Whether the user pinned the tab against being replaced; there is no user to pin one here. */
  default boolean isPinned() {
    return false;
  }
}
