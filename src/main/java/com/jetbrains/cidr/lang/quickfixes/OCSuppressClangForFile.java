package com.jetbrains.cidr.lang.quickfixes;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.daemon.OCSuppressionGroup;
import com.jetbrains.cidr.lang.psi.OCFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppresses a problem in the whole file: the ignore pragma goes on the file's first line.
 */
public class OCSuppressClangForFile extends OCSuppressClangAction {
  public OCSuppressClangForFile(@Nullable OCFile file, @NotNull TextRange range, @NotNull OCSuppressionGroup group) {
    super(file, range, group, "file");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // getDocument is null when the file is not a C-family file, so such files never offer this
    // fix.
    return getDocument(project) != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    Document document = getDocument(project);
    if (document == null) return;
    document.insertString(0, myGroup.getIgnorePragma() + "\n");
    // Commits so the file's PSI matches the edited text.
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }
}
