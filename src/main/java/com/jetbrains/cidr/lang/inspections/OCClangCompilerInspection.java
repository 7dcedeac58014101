/*
 * Reports clang compiler diagnostics for a file: it asks the shared clang base for a compile-mode
 * run, and maps each message group to a real inspection looked up by name, using that class's
 * simple name.
 */
package com.jetbrains.cidr.lang.inspections;

import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.daemon.clang.OCClangFileInfo;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCClangCompilerInspection extends OCClangInspectionBase {
  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return AppCodeBundle.message("clang.compiler.issues");
  }

  @Override
  protected OCClangFileInfo.Mode getClangMode() {
    return OCClangFileInfo.Mode.COMPILE;
  }

  @Nullable
  @Override
  protected String getProblemGroup(String ocProblemGroup) {
    // Null when no inspection has that name, in which case the problem group name is null too.
    final Class<?> inspection = OCInspectionToolProvider.getInstance().getInspectionByName(ocProblemGroup);
    return inspection != null ? inspection.getSimpleName() : null;
  }
}
