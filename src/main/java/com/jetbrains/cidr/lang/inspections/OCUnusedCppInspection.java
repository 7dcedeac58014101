/*
 * Base for C++ unused-code inspections. Subclasses supply an OCUnusedVisitor through the
 * no-argument buildVisitor, and the platform overload attaches the problems holder and on-the-fly
 * flag to it only when the inspection is enabled for the file. Each subclass reports that it works
 * with clangd.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCUnusedCppInspection extends OCInspection.Cpp {
  @Override
  @Nls
  @NotNull
  public String getGroupDisplayName() {
    return OCInspectionsBundle.message("inspection.unused.code");
  }

  /**
   * With this default of null, a subclass that doesn't override it reports nothing.
   */
  public @Nullable OCUnusedVisitor buildVisitor() {
    return null;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    if (OCInspectionUtil.isInspectionEnabled(holder.getFile(), getInspectionClass())) {
      final OCUnusedVisitor visitor = buildVisitor();
      if (visitor != null) {
        visitor.setHolder(holder);
        visitor.setOnTheFly(isOnTheFly);
        return visitor;
      }
    }
    // disabled or no visitor: return one that reports nothing
    return new OCVisitor();
  }

  @Override
  public boolean worksWithClangd() {
    return true;
  }
}
