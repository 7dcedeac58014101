/*
 * When a CMake workspace finishes initializing, looks for CMakeCache.txt and logs a project-opened
 * event typed WithQt or Regular, depending on whether the cache defines a Qt*_DIR variable. If no
 * cache exists yet, it waits for the first reload to finish and checks once more. At that point a
 * still-missing cache logs Regular. Cache parsing runs on a pooled thread, and a parse failure
 * logs nothing.
 */
package com.jetbrains.cidr.cpp.cmake.workspace;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.SimpleMessageBusConnection;
import com.jetbrains.cidr.cpp.cmake.CMakeException;
import com.jetbrains.cidr.cpp.cmake.CMakeSettings;
import com.jetbrains.cidr.cpp.cmake.model.CMakeCacheFile;
import com.jetbrains.cidr.cpp.cmake.model.CMakeVariable;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeProjectOpenedListener implements CidrWorkspaceListener {
  /**
   * Pairs each active profile's name with its generation dir and asks the workspace for the
   * effective dirs, but only the first dir is checked. Returns null when the workspace yields no
   * dirs or when the cache file is absent there.
   */
  @Nullable
  private static File findCMakeCacheFile(@NotNull final CMakeWorkspace cmakeWorkspace) {
    final List<CMakeSettings.Profile> profiles = cmakeWorkspace.getSettings().getActiveProfiles();
    final List<File> buildDirs = cmakeWorkspace.getEffectiveProfileGenerationDirs(ContainerUtil.map(profiles, profile -> Pair.create(profile.getName(), profile.getGenerationDir())));
    if (buildDirs.isEmpty()) return null;
    File cacheIOFile = new File(buildDirs.get(0), "CMakeCache.txt");
    if (!cacheIOFile.exists()) {
      return null;
    }
    return cacheIOFile;
  }

  /**
   * A null file logs Regular right away on the calling thread.
   */
  private static void findQtAndLogEvent(@Nullable File cacheIOFile, @NotNull final Project project) {
    if (cacheIOFile == null) {
      CMakeProjectCollector.PROJECT_OPENED.log(project, CMakeProjectCollector.ProjectType.Regular);
      return;
    }

    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      final VirtualFile cacheVFile = StandardFileSystems.local().findFileByPath(cacheIOFile.getAbsolutePath());
      try {
        // Falls back to UTF-8 when the local file system has no entry for the path.
        final CMakeCacheFile cacheFile = new CMakeCacheFile(cacheIOFile, cacheVFile == null ? "UTF-8" : cacheVFile.getCharset().name());
        // Qt packages leave Qt_DIR / Qt5_DIR / Qt6_DIR entries in the cache
        boolean hasQt = ContainerUtil.exists(cacheFile.getVariables(), (CMakeVariable v) -> v.getName().matches("^Qt\\d*_DIR$"));
        // The pattern accepts Qt_DIR or Qt6_DIR but not Qt6Core_DIR, so a cache holding only
        // module entries logs Regular.
        CMakeProjectCollector.PROJECT_OPENED.log(project, hasQt ? CMakeProjectCollector.ProjectType.WithQt : CMakeProjectCollector.ProjectType.Regular);
      }
      catch (CMakeException ignored) {
      }
    });
  }

  @Override
  public void initialized(@NotNull CidrWorkspace workspace) {
    if (workspace instanceof CMakeWorkspace) {
      @NotNull final CMakeWorkspace cmakeWorkspace = (CMakeWorkspace)workspace;
      @NotNull final Project project = cmakeWorkspace.getProject();
      File cacheIOFile = findCMakeCacheFile(cmakeWorkspace);
      if (cacheIOFile != null) {
        findQtAndLogEvent(cacheIOFile, project);
      }
      else {
        // No cache yet: wait for the first reload to finish, then check again
        final SimpleMessageBusConnection connection = project.getMessageBus().connect(cmakeWorkspace.coroutineScope);
        connection.subscribe(CMakeWorkspaceListener.TOPIC, new CMakeWorkspaceListener() {
          @Override
          public void reloadingFinished(boolean canceled) {
            // Disconnecting first makes only the first finished reload trigger the check, whether
            // or not it was canceled.
            connection.disconnect();
            findQtAndLogEvent(findCMakeCacheFile(cmakeWorkspace), project);
          }
        });
      }
    }
  }
}
