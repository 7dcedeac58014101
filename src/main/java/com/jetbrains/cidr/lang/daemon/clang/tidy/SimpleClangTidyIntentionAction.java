/*
 * Offers one clang-tidy fix as an editor intention. The text is its label and the diagnostic name
 * its family. invoke writes every replacement into the document of the file it runs on, then
 * commits that document so PSI catches up.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The fix clang-tidy exported for one diagnostic: its replacements, applied to the file's text.
 */
public class SimpleClangTidyIntentionAction implements IntentionAction {
  @NotNull private final String myText;
  @NotNull private final String myDiagnosticName;
  @NotNull private final List<ClangTidyReplacement> myReplacements;

  public SimpleClangTidyIntentionAction(@NotNull String text, @NotNull String diagnosticName, @NotNull List<ClangTidyReplacement> replacements) {
    myText = text;
    myDiagnosticName = diagnosticName;
    myReplacements = replacements;
  }

  @NotNull
  @Override
  public String getText() {
    return myText;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return myDiagnosticName;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    // Needs a file and at least one replacement, so an empty fix is never offered.
    return file != null && !myReplacements.isEmpty();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    // The file path of each replacement is not read here; every replacement goes into this file's
    // document.
    Document document = file == null ? null : PsiDocumentManager.getInstance(project).getDocument(file);
    if (document == null) return;
    // From the last replacement to the first, so the offsets of the ones before stay valid.
    List<ClangTidyReplacement> replacements = new ArrayList<>(myReplacements);
    // Sorting a copy leaves the constructor's list in its order. Sorting by largest start first
    // means that, for edits at 5-7 and 20-22, the one at 20 runs first and cannot shift offset 5.
    replacements.sort(Comparator.comparingInt(ClangTidyReplacement::getStartOffset).reversed());
    for (ClangTidyReplacement replacement : replacements) {
      document.replaceString(replacement.getStartOffset(), replacement.getEndOffset(), replacement.getReplacementText());
    }
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }
}
