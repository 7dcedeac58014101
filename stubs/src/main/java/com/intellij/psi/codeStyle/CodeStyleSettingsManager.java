// Stand-in for the host platform's CodeStyleSettingsManager: a project's code style listeners, told of each change.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CodeStyleSettingsManager {
  private static final Key<CodeStyleSettingsManager> KEY = Key.create("CodeStyleSettingsManager");
  private final Project myProject;
  private final List<CodeStyleSettingsListener> myListeners = new CopyOnWriteArrayList<>();

  private CodeStyleSettingsManager(@NotNull Project project) {
    myProject = project;
  }

  /**
   * One manager per project is made on the first call and kept in the project's user data, not as
   * a project service as on the platform.
   */
  public static synchronized @NotNull CodeStyleSettingsManager getInstance(@NotNull Project project) {
    CodeStyleSettingsManager manager = project.getUserData(KEY);
    if (manager == null) {
      manager = new CodeStyleSettingsManager(project);
      project.putUserData(KEY, manager);
    }
    return manager;
  }

  public void addListener(@NotNull CodeStyleSettingsListener listener) {
    myListeners.add(listener);
  }

  public static void removeListener(@NotNull Project project, @NotNull CodeStyleSettingsListener listener) {
    getInstance(project).myListeners.remove(listener);
  }

  public void fireCodeStyleSettingsChanged(@Nullable PsiFile file) {
    CodeStyleSettingsChangeEvent event = new CodeStyleSettingsChangeEvent(myProject, file);
    for (CodeStyleSettingsListener listener : myListeners) {
      listener.codeStyleSettingsChanged(event);
    }
  }

  /** Tells the listeners that the settings changed, for no file in particular. */
  public void notifyCodeStyleSettingsChanged() {
    fireCodeStyleSettingsChanged(null);
  }
}
