// Stand-in for the host platform's AnnotationHolder: collects the annotations of one annotator pass.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

public interface AnnotationHolder {
  void add(@NotNull Annotation annotation);

  /** The element being annotated: an annotation built without a range takes its range. None unless the holder knows it. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getCurrentElement() {
    return null;
  }

  default @NotNull Annotation createInfoAnnotation(@NotNull com.intellij.psi.PsiElement element, @org.jetbrains.annotations.Nullable String message) {
    // Spans from getTextOffset for the text length, which differs from the element's text range
    // when its text offset is not its start.
    Annotation annotation = new Annotation(element.getTextOffset(), element.getTextOffset() + element.getTextLength(),
                                           HighlightSeverity.INFORMATION, message == null ? "" : message);
    add(annotation);
    return annotation;
  }

  default @NotNull AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message) {
    return new AnnotationBuilder(this, severity, message);
  }

  default @NotNull AnnotationBuilder newSilentAnnotation(@NotNull HighlightSeverity severity) {
    return new AnnotationBuilder(this, severity, "");
  }

  default @NotNull Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull com.intellij.openapi.util.TextRange range, @org.jetbrains.annotations.Nullable String message) {
    Annotation annotation = new Annotation(range.getStartOffset(), range.getEndOffset(), severity, message == null ? "" : message);
    add(annotation);
    return annotation;
  }

  default @NotNull Annotation createInfoAnnotation(@NotNull com.intellij.openapi.util.TextRange range, @org.jetbrains.annotations.Nullable String message) {
    return createAnnotation(HighlightSeverity.INFORMATION, range, message);
  }

  default @NotNull Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull com.intellij.openapi.util.TextRange range,
                                               @org.jetbrains.annotations.Nullable String message, @org.jetbrains.annotations.Nullable String tooltip) {
    Annotation annotation = new Annotation(range.getStartOffset(), range.getEndOffset(), severity, message == null ? "" : message, tooltip);
    add(annotation);
    return annotation;
  }
}
