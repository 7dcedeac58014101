// Stand-in for the host platform's ExternalAnnotatorInspectionVisitor: runs an external annotator on a file and reports its annotations as problems.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class ExternalAnnotatorInspectionVisitor {
  private ExternalAnnotatorInspectionVisitor() {
  }

  public static <Init, Result> ProblemDescriptor @NotNull [] checkFileWithExternalAnnotator(@NotNull PsiFile file,
                                                                                             @NotNull InspectionManager manager,
                                                                                             boolean isOnTheFly,
                                                                                             @NotNull ExternalAnnotator<Init, Result> annotator) {
    Init info = annotator.collectInformation(file);
    if (info == null) return ProblemDescriptor.EMPTY_ARRAY;
    Result result = annotator.doAnnotate(info);
    if (result == null) return ProblemDescriptor.EMPTY_ARRAY;
    AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(file));
    annotator.apply(file, result, holder);
    List<ProblemDescriptor> problems = new ArrayList<>();
    for (Annotation annotation : holder) {
      PsiElement start = file.findElementAt(annotation.getStartOffset());
      PsiElement end = file.findElementAt(Math.max(annotation.getStartOffset(), annotation.getEndOffset() - 1));
      // Keeps only the message: manager and isOnTheFly go unused, and unlike the platform, the
      // annotation's severity and quick fixes do not reach the problem.
      if (start != null && end != null) problems.add(new ProblemDescriptor(start, end, annotation.getMessage()));
    }
    return problems.toArray(ProblemDescriptor.EMPTY_ARRAY);
  }
}
