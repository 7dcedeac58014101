package com.jetbrains.cidr.lang.inspections.dfa;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of the data-flow inspections; each product supplies its own as an application service.
 */
public abstract class OCDFAInspectionConfig {
  /**
   * Whether functions defined in header files are analysed as well.
   */
  public abstract boolean isInspectHeaderFunctionsMode(@Nullable PsiFile file);

  /**
   * Whether the clangd-based data-flow analysis runs for this file.
   */
  public abstract boolean isClangdDFAEnabled(@NotNull PsiFile file);

  public static OCDFAInspectionConfig getInstance() {
    return ApplicationManager.getApplication().getService(OCDFAInspectionConfig.class);
  }
}
