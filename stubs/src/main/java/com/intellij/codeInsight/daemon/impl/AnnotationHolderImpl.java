// Stand-in for the host platform's AnnotationHolderImpl: keeps the annotations made in one session.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the annotations added or created in one session, in order, until clear empties the list.
 */
public class AnnotationHolderImpl implements AnnotationHolder, Iterable<Annotation> {
  private final AnnotationSession mySession;
  private final List<Annotation> myAnnotations = new ArrayList<>();

  public AnnotationHolderImpl(@NotNull AnnotationSession session) {
    mySession = session;
  }

  public @NotNull AnnotationSession getCurrentAnnotationSession() {
    return mySession;
  }

  @Override
  public void add(@NotNull Annotation annotation) {
    myAnnotations.add(annotation);
  }

  public @Nullable Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull TextRange range, @Nullable String message) {
    Annotation annotation = new Annotation(range.getStartOffset(), range.getEndOffset(), severity, message, null);
    add(annotation);
    return annotation;
  }

  public @NotNull List<Annotation> getAnnotations() {
    return myAnnotations;
  }

  public void clear() {
    myAnnotations.clear();
  }

  public @NotNull java.util.stream.Stream<Annotation> stream() {
    return myAnnotations.stream();
  }

  @Override
  public @NotNull java.util.Iterator<Annotation> iterator() {
    return myAnnotations.iterator();
  }
}
