// Stand-in for the host platform's ToolWindow: a side window of the IDE frame.
package com.intellij.openapi.wm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ToolWindow {
  /** A tab's user data: whether the tab shows its icon. */
  com.intellij.openapi.util.Key<Boolean> SHOW_CONTENT_ICON = com.intellij.openapi.util.Key.create("ContentIcon");

  @NotNull String getId();

  boolean isAvailable();

  boolean isVisible();

  void show(@Nullable Runnable runnable);

  void hide(@Nullable Runnable runnable);

  default void setShowStripeButton(boolean show) {
  }

  default @NotNull com.intellij.ui.content.ContentManager getContentManager() {
    throw new UnsupportedOperationException("No content manager for tool window " + getId());
  }

  /** What lives as long as the window, disposed with it. */
  default @NotNull com.intellij.openapi.Disposable getDisposable() {
    throw new UnsupportedOperationException("No disposable for tool window " + getId());
  }

  default void setTitle(@Nullable String title) {
  }

  default @Nullable String getTitle() {
    return getId();
  }

  default void activate(@Nullable Runnable runnable, boolean autoFocusContents) {
    show(runnable);
  }

  default void setAvailable(boolean available) {
  }

  default void setIcon(@NotNull javax.swing.Icon icon) {
  }

  default void activate(@Nullable Runnable runnable) {
    activate(runnable, true);
  }

  default void hide() {
    hide(null);
  }

  /** Whether the window has the focus; a shown window is taken as active. */
  default boolean isActive() {
    return isVisible();
  }

  default void activate(@Nullable Runnable runnable, boolean autoFocusContents, boolean forced) {
    activate(runnable, autoFocusContents);
  }
}
