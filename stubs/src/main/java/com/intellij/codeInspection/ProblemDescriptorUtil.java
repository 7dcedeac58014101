// Stand-in for the host platform's ProblemDescriptorUtil: turns a highlight into a reported problem over the elements at its ends.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProblemDescriptorUtil {
  private ProblemDescriptorUtil() {
  }

  /** Null when the file has no elements at the highlight's ends. */
  public static @Nullable ProblemDescriptor toProblemDescriptor(@NotNull PsiFile file, @NotNull HighlightInfo info) {
    PsiElement start = file.findElementAt(info.getStartOffset());
    PsiElement end = file.findElementAt(Math.max(info.getStartOffset(), info.getEndOffset() - 1));
    if (start == null || end == null) return null;
    String description = info.getDescription();
    return new ProblemDescriptor(start, end, description != null ? description : "");
  }
}
