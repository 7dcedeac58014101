// Stand-in for the host platform's CodeStyleSettingsChangeEvent: a change of a project's code style settings.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeStyleSettingsChangeEvent {
  private final Project myProject;
  private final PsiFile myFile;

  public CodeStyleSettingsChangeEvent(@NotNull Project project, @Nullable PsiFile file) {
    myProject = project;
    myFile = file;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @Nullable PsiFile getPsiFile() {
    return myFile;
  }
}
