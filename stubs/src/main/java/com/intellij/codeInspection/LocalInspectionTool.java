// Stand-in for the host platform's LocalInspectionTool: an inspection of one file, known by its short name.
package com.intellij.codeInspection;

import com.intellij.codeInspection.options.OptPane;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class LocalInspectionTool extends InspectionProfileEntry {
  /** The class name without an "Inspection" suffix, as the host derives it. */
  public @NotNull String getShortName() {
    String name = getClass().getSimpleName();
    return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
  }

  public @Nls @NotNull String getDisplayName() {
    return getShortName();
  }

  public @Nls @NotNull String getGroupDisplayName() {
    return "";
  }

  public @NotNull OptPane getOptionsPane() {
    return OptPane.EMPTY;
  }

  public @NotNull com.intellij.psi.PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return com.intellij.psi.PsiElementVisitor.EMPTY_VISITOR;
  }

  public @NotNull com.intellij.psi.PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly,
                                                                 @NotNull LocalInspectionToolSession session) {
    return buildVisitor(holder, isOnTheFly);
  }

  public boolean isEnabledByDefault() {
    return false;
  }

  public @NotNull com.intellij.codeHighlighting.HighlightDisplayLevel getDefaultLevel() {
    return com.intellij.codeHighlighting.HighlightDisplayLevel.WARNING;
  }

  public @Nls String @NotNull [] getGroupPath() {
    return new String[]{getGroupDisplayName()};
  }

  /** The inspection's own settings panel; none by default. */
  public @org.jetbrains.annotations.Nullable javax.swing.JComponent createOptionsPanel() {
    return null;
  }

  /** The problems of the whole file; none unless the inspection checks files. */
  public ProblemDescriptor @org.jetbrains.annotations.Nullable [] checkFile(@NotNull com.intellij.psi.PsiFile file, @NotNull InspectionManager manager, boolean isOnTheFly) {
    return null;
  }

  /** The id the inspection profile knows the inspection by: its short name. */
  public @NotNull String getID() {
    return getShortName();
  }
}
