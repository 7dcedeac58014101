// Stand-in for the host platform's ExternalSystemAutoImportAware: which linked project a changed file affects.
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.List;

public interface ExternalSystemAutoImportAware {
  @Nullable String getAffectedExternalProjectPath(@NotNull String changedFileOrDirPath, @NotNull Project project);

  default List<File> getAffectedExternalProjectFiles(String projectPath, @NotNull Project project) {
    return Collections.emptyList();
  }
}
