/*
 * Answers two data-flow inspection questions for a file: whether functions in headers are
 * inspected, and whether the DataFlowAnalysis inspection group is enabled.
 */
package com.jetbrains.cidr.lang.dfa;

import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.inspections.OCChecksSettings;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.lang.inspections.OCInspections;
import com.jetbrains.cidr.lang.inspections.dfa.OCDFAInspectionConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCDFAInspectionConfigImpl extends OCDFAInspectionConfig {
  public boolean isInspectHeaderFunctionsMode(@Nullable final PsiFile file) {
    // The registry flag wins on its own; otherwise the project's user data must hold exactly
    // Boolean.TRUE, so a null file, unset data or FALSE gives false.
    return Registry.is("clion.dfa.inspectHeaderFunctionsMode") ||
           file != null && file.getProject().getUserData(OCChecksSettings.DFA_INSPECT_HEADER_FUNCTIONS_MODE) == Boolean.TRUE;
  }

  public boolean isClangdDFAEnabled(@NotNull final PsiFile file) {
    // The result rests solely on the DataFlowAnalysis group check for this file.
    return OCInspectionUtil.isInspectionGroupEnabled(file, OCInspections.DataFlowAnalysis.class, true);
  }
}
