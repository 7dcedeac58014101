package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;

import org.jetbrains.annotations.Nullable;

/**
 * The visitor of an unused-code inspection: it reports into the holder it is given, on the fly or
 * in a batch run.
 */
public class OCUnusedVisitor extends OCVisitor {
  @Nullable private ProblemsHolder myHolder;
  private boolean myOnTheFly;

  public void setHolder(@Nullable ProblemsHolder holder) {
    myHolder = holder;
  }

  @Nullable
  public ProblemsHolder getHolder() {
    return myHolder;
  }

  public void setOnTheFly(boolean onTheFly) {
    myOnTheFly = onTheFly;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }
}
