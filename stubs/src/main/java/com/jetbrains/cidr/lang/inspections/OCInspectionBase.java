// Stand-in for the C/C++ language engine's OCInspectionBase: the base of the C-family inspections, with the markers
// that sort them into groups.
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCInspectionBase extends LocalInspectionTool {
  public interface OtherObjCMarker {
  }

  public interface OtherCppMarker {
  }

  public interface DataFlowAnalysisMarker {
  }

  /** The class whose short name the inspection's settings are kept under: its own. */
  public @NotNull Class<? extends OCInspectionBase> getInspectionClass() {
    return getClass();
  }

  /** The tool this inspection's problems are reported under, when not its own. */
  public @Nullable String getMainToolId() {
    return null;
  }

  protected boolean worksWithClangd() {
    return false;
  }

  /** Reports a problem from the start element on, with its description, into the holder. */
  protected static void registerProblem(@NotNull com.intellij.codeInspection.ProblemsHolder holder,
                                        @Nullable com.intellij.psi.PsiElement context,
                                        @Nullable Object symbol,
                                        boolean isOnTheFly,
                                        @NotNull com.intellij.psi.PsiElement startElement,
                                        @NotNull com.intellij.psi.PsiElement endElement,
                                        @NotNull String description,
                                        @Nullable String toolId,
                                        @NotNull com.intellij.codeInspection.ProblemHighlightType highlightType,
                                        @Nullable com.intellij.openapi.util.TextRange range,
                                        @NotNull Class<? extends OCInspectionBase> inspectionClass,
                                        com.intellij.codeInsight.intention.IntentionAction @NotNull ... fixes) {
    holder.registerProblem(startElement, description);
  }
  /** Reports a problem on the element, with its description and fixes, into the holder. */
  protected static void registerProblem(@NotNull com.intellij.codeInspection.ProblemsHolder holder,
                                        @Nullable com.intellij.psi.PsiElement context,
                                        @Nullable Object symbol,
                                        boolean isOnTheFly,
                                        @NotNull com.intellij.psi.PsiElement element,
                                        @NotNull String description,
                                        @Nullable String toolId,
                                        @NotNull com.intellij.codeInspection.ProblemHighlightType highlightType,
                                        com.intellij.codeInsight.intention.IntentionAction @NotNull ... fixes) {
    holder.registerProblem(element, description);
  }
}
