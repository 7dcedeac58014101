package com.jetbrains.cidr.lang.quickfixes;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.jetbrains.cidr.lang.daemon.OCSuppressionGroup;
import com.jetbrains.cidr.lang.psi.OCFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the suppressions by pragma: the problem's file and range and what to suppress. A file
 * that is not a C-family file (null) is never suppressed.
 */
public abstract class OCSuppressClangAction extends SuppressIntentionAction {
  @Nullable protected final OCFile myFile;
  @NotNull protected final TextRange myRange;
  @NotNull protected final OCSuppressionGroup myGroup;

  protected OCSuppressClangAction(@Nullable OCFile file, @NotNull TextRange range, @NotNull OCSuppressionGroup group, @NotNull String scope) {
    myFile = file;
    myRange = range;
    myGroup = group;
    setText("Suppress " + group.getId() + " for " + scope);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Suppress " + myGroup.getTool() + " diagnostic";
  }

  @Nullable
  protected Document getDocument(@NotNull Project project) {
    return myFile == null ? null : PsiDocumentManager.getInstance(project).getDocument(myFile);
  }

  /**
   * Wraps the lines from the one holding start to the one holding end in push / ignore / pop.
   */
  protected void wrapLines(@NotNull Project project, @NotNull Document document, int start, int end) {
    int firstLine = document.getLineNumber(start);
    int lastLine = document.getLineNumber(Math.max(start, end));
    // The pop goes in first so that the start offset stays valid.
    document.insertString(document.getLineEndOffset(lastLine), "\n" + myGroup.getPopPragma());
    document.insertString(document.getLineStartOffset(firstLine), myGroup.getPushPragma() + "\n" + myGroup.getIgnorePragma() + "\n");
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }
}
