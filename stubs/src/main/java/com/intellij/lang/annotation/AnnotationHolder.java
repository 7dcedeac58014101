// Stand-in for the host platform's AnnotationHolder: collects the annotations of one annotator pass.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

public interface AnnotationHolder {
  void add(@NotNull Annotation annotation);
}
