// Stand-in for the host platform's InspectionManager: the project's maker of problem descriptors.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class InspectionManager {
  private final Project myProject;

  public InspectionManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull InspectionManager getInstance(@NotNull Project project) {
    return new InspectionManagerBase(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /** A problem at the element; the fixes and flags are not kept here. */
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull com.intellij.psi.PsiElement psiElement,
                                                            @NotNull String descriptionTemplate,
                                                            LocalQuickFix[] fixes,
                                                            @NotNull ProblemHighlightType highlightType,
                                                            boolean onTheFly,
                                                            boolean isAfterEndOfLine) {
    return new ProblemDescriptor(psiElement, psiElement, descriptionTemplate);
  }

  /** A problem in a range of the file, reported on the file; the range, fixes and flags are not kept here. */
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull com.intellij.psi.PsiElement psiElement,
                                                            @org.jetbrains.annotations.Nullable com.intellij.openapi.util.TextRange rangeInElement,
                                                            @NotNull String descriptionTemplate,
                                                            @NotNull ProblemHighlightType highlightType,
                                                            boolean onTheFly,
                                                            LocalQuickFix... fixes) {
    return new ProblemDescriptor(psiElement, psiElement, descriptionTemplate);
  }
}
