/*
 * Applies clang-tidy results to a file as editor warnings: applySuccess walks the diagnostics and
 * asks the subclass hooks for each one's range, suppression, problem group and fixes. The
 * inspection supplies the suppress name and the message text. A whole file can be skipped up
 * front, and a diagnostic with no range, or a suppressed one, adds no annotation.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.SuppressableProblemGroup;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Turns the clang-tidy diagnostics of a file into warnings of the inspection that asked for them.
 * Subclasses decide the highlighted range, the suppression, the problem group and the fixes.
 */
public abstract class ClangTidyAnnotationApplierBase {
  public void applySuccess(@NotNull PsiFile file,
                           @NotNull List<ClangTidyDiagnostic> diagnostics,
                           @NotNull ClangTidyInspectionBase inspection,
                           @NotNull ClangUrlConverter urlConverter,
                           @NotNull AnnotationHolder holder) {
    // This check runs before the loop, so a skipped file gets no warnings at all, however many
    // diagnostics it has.
    if (shouldIgnoreForFile(file)) return;
    for (ClangTidyDiagnostic diagnostic : diagnostics) {
      TextRange range = getRangeToHighlight(file, diagnostic, inspection);
      // The null range is tested first because the suppression check reads its start offset.
      // Suppression uses the name the inspection derives from the check name.
      if (range == null || isSuppressed(file, range.getStartOffset(), inspection.getSuppressName(diagnostic.getDiagnosticName()))) continue;
      // The message is built once and is used both for the warning and for creating its fixes.
      String message = inspection.getMessage(diagnostic.getMessage(), false);
      Annotation annotation = holder.createAnnotation(HighlightSeverity.WARNING, range, message);
      // The problem group receives the check name and the highlighted range for this warning.
      annotation.setProblemGroup(createProblemGroup(file, range, diagnostic.getDiagnosticName(), inspection));
      // Fixes are registered in list order; an empty list leaves the warning with no fixes.
      for (IntentionAction fix : createQuickFixes(file, message, diagnostic, inspection, urlConverter)) {
        annotation.registerFix(fix);
      }
    }
  }

  @NotNull
  protected abstract SuppressableProblemGroup createProblemGroup(@NotNull PsiFile file,
                                                                 @NotNull TextRange highlightRange,
                                                                 @NotNull String checkName,
                                                                 @NotNull ClangTidyInspectionBase inspection);

  /**
   * Returning null drops the diagnostic, and no warning is shown for it.
   */
  @Nullable
  protected abstract TextRange getRangeToHighlight(@NotNull PsiFile file,
                                                   @NotNull ClangTidyDiagnostic diagnostic,
                                                   @NotNull ClangTidyInspectionBase sourceInspection);

  /**
   * The offset is the start of the highlighted range; returning true drops the diagnostic.
   */
  protected abstract boolean isSuppressed(@NotNull PsiFile file, int offset, @NotNull String suppressName);

  @NotNull
  protected abstract List<IntentionAction> createQuickFixes(@NotNull PsiFile file,
                                                            @NotNull String diagnosticMessage,
                                                            @NotNull ClangTidyDiagnostic diagnostic,
                                                            @NotNull ClangTidyInspectionBase sourceInspection,
                                                            @NotNull ClangUrlConverter urlConverter);

  /**
   * Returning true skips every diagnostic of the file.
   */
  protected abstract boolean shouldIgnoreForFile(@NotNull PsiFile file);
}
