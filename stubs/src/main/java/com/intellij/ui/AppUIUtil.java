// Stand-in for the host platform's AppUIUtil: runs UI work later while the project is open.
package com.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class AppUIUtil {
  private AppUIUtil() {
  }

  public static void invokeLaterIfProjectAlive(@NotNull Project project, @NotNull Runnable runnable) {
    ApplicationManager.getApplication().invokeLater(() -> {
      if (!project.isDisposed()) runnable.run();
    });
  }
}
