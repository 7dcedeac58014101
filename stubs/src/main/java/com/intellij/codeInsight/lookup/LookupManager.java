// Stand-in for the host platform's LookupManager: the completion popup open in a project's editors (no editors show one here).
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LookupManager {
  private static final LookupManager INSTANCE = new LookupManager();

  public static @NotNull LookupManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @Nullable Lookup getActiveLookup() {
    return null;
  }
}
