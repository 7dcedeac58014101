// Stand-in for the host platform's ProjectView: the project tree; it keeps the last selected file.
package com.intellij.ide.projectView;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectView {
  private static final Key<ProjectView> KEY = Key.create("ProjectView");
  private volatile VirtualFile selected;

  public static @NotNull ProjectView getInstance(@NotNull Project project) {
    synchronized (KEY) {
      ProjectView view = KEY.get(project);
      if (view == null) {
        view = new ProjectView();
        KEY.set(project, view);
      }
      return view;
    }
  }

  /**
   * Only records the file, ignoring element and focus; the platform's view reveals and selects the
   * node in its tree.
   */
  public void select(@Nullable Object element, @NotNull VirtualFile file, boolean requestFocus) {
    selected = file;
  }

  public @Nullable VirtualFile getSelectedFile() {
    return selected;
  }

  private volatile String currentViewId = "ProjectPane";

  public @Nullable String getCurrentViewId() {
    return currentViewId;
  }

  public void changeView(@NotNull String viewId) {
    currentViewId = viewId;
  }

  /** The pane being shown; the stand-in shows no panes. */
  public @Nullable com.intellij.ide.projectView.impl.AbstractProjectViewPane getCurrentProjectViewPane() {
    return null;
  }
}
