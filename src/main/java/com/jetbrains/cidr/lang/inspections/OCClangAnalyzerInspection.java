/*
 * Reports clang static-analysis results for a file: it asks the shared clang base for an
 * analyze-mode run, and maps each message group to the simple name of the fake inspection class
 * registered for that group.
 */
package com.jetbrains.cidr.lang.inspections;

import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.daemon.clang.OCClangFileInfo;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCClangAnalyzerInspection extends OCClangInspectionBase {
  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return AppCodeBundle.message("clang.analyzer.issues");
  }

  @Override
  protected OCClangFileInfo.Mode getClangMode() {
    return OCClangFileInfo.Mode.ANALYZE;
  }

  @Nullable
  @Override
  protected String getProblemGroup(String ocProblemGroup) {
    // If no fake inspection is registered for the group, the lookup gives null and so does the
    // problem group name.
    final Class<?> inspection = OCInspectionToolProvider.getInstance().getFakeInspection(ocProblemGroup);
    return inspection != null ? inspection.getSimpleName() : null;
  }
}
