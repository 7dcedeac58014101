// Stand-in for the host platform's GlobalSimpleInspectionTool: a batch inspection that checks files one by one.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class GlobalSimpleInspectionTool extends InspectionProfileEntry {
  public @NotNull String getDisplayName() {
    return getShortName();
  }

  public @NotNull String getGroupDisplayName() {
    return "";
  }

  /** The class name without an "Inspection" suffix, as the host derives it. */
  public @NotNull String getShortName() {
    return getShortName(getClass().getSimpleName());
  }

  public abstract void checkFile(@NotNull PsiFile file,
                                 @NotNull InspectionManager manager,
                                 @NotNull ProblemsHolder problemsHolder,
                                 @NotNull GlobalInspectionContext globalContext,
                                 @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor);
}
