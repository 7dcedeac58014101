// Stand-in for the host platform's PsiSearchHelper: no word index is built here, so no word occurs anywhere.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class PsiSearchHelper {
  private final Project myProject;

  protected PsiSearchHelper(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull PsiSearchHelper getInstance(@NotNull Project project) {
    return new PsiSearchHelper(project);
  }

  public boolean processElementsWithWord(@NotNull TextOccurenceProcessor processor, @NotNull SearchScope searchScope,
                                         @NotNull String text, short searchContext, boolean caseSensitive) {
    return true;
  }
}
