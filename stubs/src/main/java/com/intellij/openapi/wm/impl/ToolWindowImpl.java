// Stand-in for the host platform's ToolWindowImpl: a tool window that keeps its visibility.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.wm.ToolWindow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolWindowImpl implements ToolWindow {
  private final String id;
  private boolean available = true;
  private volatile boolean visible;

  public ToolWindowImpl(@NotNull String id) {
    this.id = id;
  }

  @Override
  public @NotNull String getId() {
    return id;
  }

  @Override
  public boolean isAvailable() {
    return available;
  }

  @Override
  public void setAvailable(boolean available) {
    this.available = available;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public void show(@Nullable Runnable runnable) {
    visible = true;
    if (runnable != null) runnable.run();
  }

  @Override
  public void hide(@Nullable Runnable runnable) {
    visible = false;
    if (runnable != null) runnable.run();
  }

  public void ensureContentInitialized() {
  }

  private javax.swing.Icon icon;

  @Override
  public void setIcon(@NotNull javax.swing.Icon icon) {
    this.icon = icon;
  }

  public @Nullable javax.swing.Icon getIcon() {
    return icon;
  }

  private final com.intellij.ui.content.ContentManager contentManager = new com.intellij.ui.content.impl.ContentManagerImpl();

  @Override
  public @NotNull com.intellij.ui.content.ContentManager getContentManager() {
    return contentManager;
  }
}
