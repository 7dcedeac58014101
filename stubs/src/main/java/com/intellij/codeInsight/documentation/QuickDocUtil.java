// Stand-in for the host platform's QuickDocUtil: finds the quick documentation shown in a project; without a running IDE none is shown.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuickDocUtil {
  private QuickDocUtil() {
  }

  public static @Nullable DocumentationComponent getActiveDocComponent(@NotNull Project project) {
    return null;
  }
}
