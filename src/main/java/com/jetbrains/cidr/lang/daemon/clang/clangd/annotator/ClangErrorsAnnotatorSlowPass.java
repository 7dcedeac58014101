/*
 * Attaches the IDE's own fixes to clangd highlights already shown in a range of the document, then
 * shows the highlights again with those fixes. It reads the highlight-to-diagnostic map that an
 * earlier pass stored on the file, turns each diagnostic's "clionfix" actions into quick fixes
 * registered on its annotation, and rebuilds the highlight from that annotation. The collect step
 * fills a list of highlights that the apply step sets on the editor under the clangd errors pass
 * id. After applying it empties the map, so a further run does nothing until diagnostics are
 * stored again.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.CodeAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangErrorsAnnotatorSlowPass extends TextEditorHighlightingPass {
  @NotNull
  private final PsiFile myFile;

  @NotNull
  private final TextRange myRestrictRange;
  private final int myClangErrorsPassId;

  /**
   * Stays null when collection stopped early; the apply step then leaves the editor untouched.
   */
  @Nullable
  private List<HighlightInfo> updatedHighlights;

  public ClangErrorsAnnotatorSlowPass(@NotNull PsiFile file, @NotNull Document document, @NotNull TextRange restrictRange, int clangErrorsPassId) {
    super(file.getProject(), document);
    myFile = file;
    myRestrictRange = restrictRange;
    myClangErrorsPassId = clangErrorsPassId;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    if (myDocument == null) return;
    if (!ClangUtils.isClangdOn(myProject)) return;
    if (!ClangAnnotatorUtilsKt.shouldAnnotate(myProject, myFile)) return;

    final Map<ClangHighlightKey, ClangAppliedDiagnostic> clangDiagnosticsMap = myFile.getUserData(ClangAppliedDiagnostic.CLANGD_ANNOTATIONS);
    // An empty or absent map means no diagnostics were stored since the last clear, so there is
    // nothing to enrich.
    if (ContainerUtil.isEmpty(clangDiagnosticsMap)) return;

    updatedHighlights = new ArrayList<>();
    DaemonCodeAnalyzerEx.processHighlights(myDocument, myFile.getProject(), null,
                                           myRestrictRange.getStartOffset(),
                                           myRestrictRange.getEndOffset(),
                                           highlightInfo -> {
      // Keeps only clangd highlights; returning true lets processing go on through the whole
      // range.
      if (highlightInfo.getProblemGroup() instanceof ClangProblemGroup) {
        updatedHighlights.add(highlightInfo);
      }
      return true;
    });

    for (int i = 0; i < updatedHighlights.size(); ++i) {
      final HighlightInfo h = updatedHighlights.get(i);

      // The start must lie in the range with its end excluded, while the end may equal the range
      // end: for range 10..20 a highlight 12..20 passes and one starting at 20 is skipped. Skipped
      // highlights stay in the list unchanged.
      if (!myRestrictRange.contains(h.getStartOffset()) || !myRestrictRange.containsOffset(h.getEndOffset())) {
        continue;
      }

      final ClangHighlightKey clangHighlightKey = new ClangHighlightKey(h);
      // Highlights with no recorded diagnostic are kept as they are.
      final ClangAppliedDiagnostic appliedDiag = clangDiagnosticsMap.get(clangHighlightKey);
      if (appliedDiag == null) {
        continue;
      }
      final PsiElement psiContext = myFile.findElementAt(h.getStartOffset());
      if (psiContext == null) continue; // can get null sometimes (and we cannot dereference null)

      final OCResolveContext context = OCResolveContext.forPsi(psiContext);

      final List<CodeAction> clangFixits = appliedDiag.diagnostic.getClionFixits();

      for (final CodeAction fixit : clangFixits) {
        // Each "clionfix" action can yield several quick fixes, all resolved against the element
        // at the highlight start.
        for (IntentionAction quickFix : ClangQuickFixFactoryKt.getClangQuickFixes(fixit, context, psiContext)) {
          appliedDiag.annotation.registerFix(quickFix);
        }
      }

      // rebuild the highlight so that it carries the newly registered fixes
      final HighlightInfo newHighlightInfo = HighlightInfo.fromAnnotation(appliedDiag.annotation);
      // Replacing the entry keeps the list in the same order as the highlights it came from.
      updatedHighlights.set(i, newHighlightInfo);
    }
  }

  @Override
  public void doApplyInformationToEditor() {
    if (updatedHighlights == null) return;

    assert myDocument != null;

    // Replaces the highlighters this pass id owns in the range with the list, the untouched
    // highlights included.
    UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument,
                                                   myRestrictRange.getStartOffset(), myRestrictRange.getEndOffset(),
                                                   updatedHighlights, getColorsScheme(), myClangErrorsPassId);

    // Empties the map only after the highlights are on the editor, since collection reads it.
    ClangAppliedDiagnostic.clearDiagnostics(myFile);
  }
}
