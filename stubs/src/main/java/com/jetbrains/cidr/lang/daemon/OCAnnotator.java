// Stand-in for the C/C++ language engine's OCAnnotator: visits C-family elements and turns findings into annotations.
package com.jetbrains.cidr.lang.daemon;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.inspections.OCInspection;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCAnnotator implements Annotator {
  private @Nullable AnnotationHolder myHolder;

  @Override
  public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    myHolder = holder;
    try {
      if (element instanceof OCLiteralExpression) visitLiteralExpression((OCLiteralExpression)element);
      if (element instanceof com.jetbrains.cidr.lang.psi.OCIncludeDirective && isEnabled()) visitImportDirective((com.jetbrains.cidr.lang.psi.OCIncludeDirective)element);
    }
    finally {
      myHolder = null;
    }
  }

  public void visitLiteralExpression(@NotNull OCLiteralExpression expression) {
  }

  /** A warning over the range of the element, handed to the holder of the current pass. */
  protected @NotNull Annotation addWarningAnnotation(@NotNull PsiElement element,
                                                     @NotNull TextRange rangeInElement,
                                                     @NotNull Class<? extends OCInspection> inspectionClass,
                                                     @NotNull String groupName,
                                                     @NotNull String message,
                                                     @NotNull ProblemHighlightType highlightType) {
    int start = element.getTextOffset() + rangeInElement.getStartOffset();
    Annotation annotation = new Annotation(start, start + rangeInElement.getLength(), HighlightSeverity.WARNING, message);
    if (myHolder != null) myHolder.add(annotation);
    return annotation;
  }

  protected void registerQuickFix(@NotNull Annotation annotation, @NotNull IntentionAction fix) {
    annotation.registerFix(fix);
  }

  /** A holder that is also told of each quick fix registered on its annotations. */
  public interface AnnotationAndQuickFixHolder extends AnnotationHolder {
    void createQuickFix(@Nullable Annotation annotation, @NotNull IntentionAction intentionAction);
  }

  /** The project's switch for the annotators that clangd replaces. */
  public static final com.intellij.openapi.util.Key<OCAnnotatorEnabler> CLANGD_ANNOTATOR_ENABLER =
    com.intellij.openapi.util.Key.create("CLANGD_ANNOTATOR_ENABLER");

  /** Whether files of the project are annotated: any existing file is. */
  public static boolean isAnnotated(@NotNull com.intellij.openapi.project.Project project, @Nullable com.intellij.openapi.vfs.VirtualFile file) {
    return file != null && file.isValid();
  }

  public void visitImportDirective(@NotNull com.jetbrains.cidr.lang.psi.OCIncludeDirective directive) {
  }

  /** Whether the annotator runs at all. */
  public boolean isEnabled() {
    return true;
  }

  /** The holder of the pass running now; null outside a pass. */
  protected @Nullable AnnotationHolder getHolder() {
    return myHolder;
  }
}
