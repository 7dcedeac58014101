// Stand-in for the host platform's CachingExternalSystemAutoImportAware: asks the wrapped auto-import logic and
// remembers the affected project of each changed path it found one for.
package com.intellij.openapi.externalSystem.service.project.autoimport;

import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachingExternalSystemAutoImportAware implements ExternalSystemAutoImportAware {
  private final ExternalSystemAutoImportAware myDelegate;
  private final Map<String, String> myCache = new ConcurrentHashMap<>();

  public CachingExternalSystemAutoImportAware(@NotNull ExternalSystemAutoImportAware delegate) {
    myDelegate = delegate;
  }

  @Override
  public @Nullable String getAffectedExternalProjectPath(@NotNull String changedFileOrDirPath, @NotNull Project project) {
    String cached = myCache.get(changedFileOrDirPath);
    if (cached != null) return cached;
    String result = myDelegate.getAffectedExternalProjectPath(changedFileOrDirPath, project);
    if (result != null) myCache.put(changedFileOrDirPath, result);
    return result;
  }

  @Override
  public List<File> getAffectedExternalProjectFiles(String projectPath, @NotNull Project project) {
    return myDelegate.getAffectedExternalProjectFiles(projectPath, project);
  }
}
