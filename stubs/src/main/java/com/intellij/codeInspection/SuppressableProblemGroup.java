// Stand-in for the host platform's SuppressableProblemGroup: a problem group offering suppress actions.
package com.intellij.codeInspection;

import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SuppressableProblemGroup extends ProblemGroup {
  SuppressIntentionAction @NotNull [] getSuppressActions(@Nullable PsiElement element);
}
