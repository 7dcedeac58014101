// Stand-in for the host platform's IgnoredFileProvider: extension point com.intellij.ignoredFileProvider.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public interface IgnoredFileProvider {
  boolean isIgnoredFile(@NotNull Project project, @NotNull FilePath filePath);

  @NotNull Set<IgnoredFileDescriptor> getIgnoredFiles(@NotNull Project project);

  @NotNull String getIgnoredGroupDescription();
}
