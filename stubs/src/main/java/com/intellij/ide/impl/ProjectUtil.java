// Stand-in for the host platform's ProjectUtil: opens a directory as a project (a bare one for the open processors, as the launcher's open otherwise).
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  public static @Nullable Project openOrImport(@NotNull Path path, @Nullable Project projectToClose, boolean forceOpenInNewFrame) {
    return ((ProjectManagerImpl)ProjectManager.getInstance()).openProject(path);
  }

  /**
   * Opens the path as the host does: through the open processor that accepts it, then the project's components and startup activities;
   * asked on the UI thread, off it while that thread waits (the host's modal progress).
   */
  public static @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project openOrImport(@NotNull java.nio.file.Path path) {
    com.intellij.openapi.application.Application application = com.intellij.openapi.application.ApplicationManager.getApplication();
    if (!application.isDispatchThread()) return com.intellij.idea.Launcher.openProject(path);
    try {
      return application.executeOnPooledThread(() -> com.intellij.idea.Launcher.openProject(path)).get();
    }
    catch (java.util.concurrent.ExecutionException e) {
      if (e.getCause() instanceof RuntimeException cause) throw cause;
      throw new RuntimeException(e.getCause());
    }
    catch (InterruptedException e) {
      throw new com.intellij.openapi.progress.ProcessCanceledException(e);
    }
  }
}
