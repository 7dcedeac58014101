// Stand-in for the host platform's HighlightInfo: one highlighted range of a file with its description and problem group.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.ProblemGroup;
import org.jetbrains.annotations.Nullable;

public class HighlightInfo {
  public final int startOffset;
  public final int endOffset;
  public final @Nullable String description;
  private final @Nullable ProblemGroup problemGroup;

  public HighlightInfo(int startOffset, int endOffset, @Nullable String description, @Nullable ProblemGroup problemGroup) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.description = description;
    this.problemGroup = problemGroup;
  }

  public @Nullable ProblemGroup getProblemGroup() {
    return problemGroup;
  }

  public @Nullable String getDescription() {
    return description;
  }

  /** The highlight showing an annotation. */
  public static @org.jetbrains.annotations.NotNull HighlightInfo fromAnnotation(@org.jetbrains.annotations.NotNull com.intellij.lang.annotation.Annotation annotation) {
    return new HighlightInfo(annotation.getStartOffset(), annotation.getEndOffset(), annotation.getMessage(), annotation.getProblemGroup());
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }
}
