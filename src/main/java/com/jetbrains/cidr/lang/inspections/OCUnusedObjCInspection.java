/*
 * Base class for Objective-C unused-code inspections. Subclasses override the no-argument
 * buildVisitor to supply an OCUnusedVisitor, and the two-argument buildVisitor hands it the
 * problems holder and the on-the-fly flag before returning it. If the inspection is disabled for
 * the file, or if no visitor is supplied, a plain OCVisitor is returned instead.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCUnusedObjCInspection extends OCInspection.ObjC {
  @Nls
  @Override
  @NotNull
  public String getGroupDisplayName() {
    return OCInspectionsBundle.message("inspection.unused.code");
  }

  @Nullable
  public OCUnusedVisitor buildVisitor() {
    return null;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    if (OCInspectionUtil.isInspectionEnabled(holder.getFile(), getInspectionClass())) {
      OCUnusedVisitor vistor = buildVisitor();
      if (vistor != null) {
        vistor.setHolder(holder);
        vistor.setOnTheFly(isOnTheFly);
        return vistor;
      }
    }

    return new OCVisitor();
  }

  @Override
  public boolean worksWithClangd() {
    return true;
  }
}
