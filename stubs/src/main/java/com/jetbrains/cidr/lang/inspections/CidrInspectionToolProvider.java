// Stand-in for the C/C++ language engine's CidrInspectionToolProvider: the inspection classes the engine provides
// (none here; the product's own inspections are registered in the descriptor).
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import org.jetbrains.annotations.NotNull;

public final class CidrInspectionToolProvider {
  private static final CidrInspectionToolProvider INSTANCE = new CidrInspectionToolProvider();

  public static @NotNull CidrInspectionToolProvider getInstance() {
    return INSTANCE;
  }

  @SuppressWarnings("unchecked")
  public Class<? extends LocalInspectionTool> @NotNull [] getInspectionClasses() {
    return new Class[0];
  }
}
