// Stand-in for the host platform's WindowManager: the IDE's windows; there are none here.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JFrame;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static @NotNull WindowManager getInstance() {
    return INSTANCE;
  }

  public @Nullable JFrame getFrame(@Nullable Project project) {
    return null;
  }

  /** The main window of the project; none is open here. */
  public @Nullable IdeFrame getIdeFrame(@Nullable Project project) {
    return null;
  }

  /** The status bar of the project's window; no window is open here. */
  public @Nullable StatusBar getStatusBar(@NotNull Project project) {
    return null;
  }
}
