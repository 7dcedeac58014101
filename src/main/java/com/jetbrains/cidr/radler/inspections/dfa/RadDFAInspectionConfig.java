/*
 * Specializes the data-flow inspection config so that header-function mode is always off, and adds
 * a per-file check of whether the RadDFAInspection group is enabled.
 */
package com.jetbrains.cidr.radler.inspections.dfa;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.lang.inspections.dfa.OCDFAInspectionConfig;
import com.jetbrains.cidr.radler.inspections.RadDFAInspection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RadDFAInspectionConfig extends OCDFAInspectionConfig {
  @Override
  public boolean isInspectHeaderFunctionsMode(@Nullable PsiFile psiFile) {
    // The result is false for every file, null included.
    return false;
  }

  public boolean isClangdDFAEnabled(@NotNull PsiFile file) {
    return OCInspectionUtil.isInspectionGroupEnabled(file, RadDFAInspection.class, false);
  }

}
