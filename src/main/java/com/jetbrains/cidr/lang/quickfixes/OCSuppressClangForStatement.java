/*
 * Wraps the lines that the problem's range spans in push / ignore / pop through wrapLines. The
 * wrap runs from the line holding the range's start to the line holding its end. The action is
 * offered only while the range's end still lies within the document's text.
 */
package com.jetbrains.cidr.lang.quickfixes;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.daemon.OCSuppressionGroup;
import com.jetbrains.cidr.lang.psi.OCFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppresses a problem for the lines of its range: they are wrapped in push / ignore / pop.
 */
public class OCSuppressClangForStatement extends OCSuppressClangAction {
  public OCSuppressClangForStatement(@Nullable OCFile file, @NotNull TextRange range, @NotNull OCSuppressionGroup group) {
    super(file, range, group, "statement");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    Document document = getDocument(project);
    // A range recorded before edits that shortened the file may end past the text. This check
    // keeps wrapLines from getting such an offset.
    return document != null && myRange.getEndOffset() <= document.getTextLength();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    Document document = getDocument(project);
    if (document == null) return;
    // For a range such as 40 to 52 lying on a single line, only that line is wrapped: push and
    // ignore go above it and pop goes below it.
    wrapLines(project, document, myRange.getStartOffset(), myRange.getEndOffset());
  }
}
