// Stand-in for the host platform's ProblemHighlightFilter: says whether problems are highlighted in a file; all registered filters must agree.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class ProblemHighlightFilter {
  public abstract boolean shouldHighlight(@NotNull PsiFile psiFile);
}
