// Stand-in for the host platform's DocumentationManager: the quick documentation of a project; without a running IDE none is shown.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class DocumentationManager {
  private static final DocumentationManager INSTANCE = new DocumentationManager();

  public static @NotNull DocumentationManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public void updateToolwindowContext() {
  }
}
