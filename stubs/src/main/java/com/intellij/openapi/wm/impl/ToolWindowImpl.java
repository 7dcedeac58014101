// Stand-in for the host platform's ToolWindowImpl: a tool window that keeps its visibility; one registered with a factory
// is filled by it when its content is first asked for.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolWindowImpl implements ToolWindowEx {
  private final String id;
  private Project project;
  private ToolWindowFactory factory;
  private boolean available = true;
  private volatile boolean visible;

  public ToolWindowImpl(@NotNull String id) {
    this.id = id;
  }

  /** The project's window that [factory] fills, as the host makes a registered tool window. */
  public ToolWindowImpl(@NotNull Project project, @NotNull String id, @NotNull ToolWindowFactory factory) {
    this(id);
    this.project = project;
    this.factory = factory;
  }

  @Override
  public @NotNull Project getProject() {
    return project;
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
    // as the host removes its button: an unavailable window is not shown
    if (!available) visible = false;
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
    ToolWindowFactory toCreate;
    synchronized (this) {
      toCreate = factory;
      factory = null;
    }
    if (toCreate != null) toCreate.createToolWindowContent(project, this);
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

  private final com.intellij.openapi.Disposable disposable = com.intellij.openapi.util.Disposer.newDisposable();

  @Override
  public @NotNull com.intellij.openapi.Disposable getDisposable() {
    return disposable;
  }

  @Override
  public @NotNull com.intellij.ui.content.ContentManager getContentManager() {
    ensureContentInitialized();
    return contentManager;
  }
}
