// Stand-in for the host platform's InspectionProfile: which inspections are on, and at what level.
package com.intellij.codeInspection;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InspectionProfile {
  boolean isToolEnabled(@Nullable HighlightDisplayKey key, @Nullable PsiElement element);

  default boolean isToolEnabled(@Nullable HighlightDisplayKey key) {
    return isToolEnabled(key, null);
  }

  @NotNull HighlightDisplayLevel getErrorLevel(@NotNull HighlightDisplayKey key, @Nullable PsiElement element);

  /** The short name of the one inspection a profile made to run a single inspection holds; null for other profiles. */
  default @Nullable String getSingleTool() {
    return null;
  }

  /** The profile's inspection with the short name; none unless the profile holds it. */
  default @org.jetbrains.annotations.Nullable com.intellij.codeInspection.ex.InspectionToolWrapper<?, ?> getInspectionTool(@NotNull String shortName,
                                                                                                                          @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    for (com.intellij.codeInspection.ex.InspectionToolWrapper<?, ?> tool : getInspectionTools(null)) {
      if (tool.getShortName().equals(shortName)) return tool;
    }
    return null;
  }

  /** The inspections the profile holds. */
  default @NotNull java.util.List<com.intellij.codeInspection.ex.InspectionToolWrapper<?, ?>> getInspectionTools(@org.jetbrains.annotations.Nullable PsiElement element) {
    return java.util.Collections.emptyList();
  }
}
