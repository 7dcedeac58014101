// Stand-in for the C/C++ language engine's OCAnnotatorSink: where the annotator's findings go.
package com.jetbrains.cidr.lang.daemon;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface OCAnnotatorSink {
  void addWarning(@NotNull PsiElement element, @NotNull String message);

  @org.jetbrains.annotations.NotNull com.intellij.lang.annotation.Annotation addErrorAnnotation(@NotNull PsiElement element,
                                                                                               @NotNull String toolId,
                                                                                               @NotNull String message);

  @org.jetbrains.annotations.NotNull com.intellij.lang.annotation.Annotation addWarningAnnotation(
    @NotNull PsiElement element,
    @NotNull Class<? extends com.jetbrains.cidr.lang.inspections.OCInspection> inspectionClass,
    @NotNull String toolId,
    @NotNull String message,
    @NotNull com.intellij.codeInspection.ProblemHighlightType highlightType);

  void registerQuickFix(@org.jetbrains.annotations.Nullable com.intellij.lang.annotation.Annotation annotation,
                        @NotNull com.intellij.codeInsight.intention.IntentionAction fix);
}
