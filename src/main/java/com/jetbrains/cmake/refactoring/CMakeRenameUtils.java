/*
 * Renames a command call by rewriting the document text over the name node's range and then
 * committing the document, so the PSI is rebuilt from the new text.
 */
package com.jetbrains.cmake.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/**
 * Renaming of CMake command calls in their documents.
 */
public final class CMakeRenameUtils {
  private CMakeRenameUtils() {
  }

  /**
   * Replaces the text of the command name node with the new name.
   */
  public static void renameCommandCall(@NotNull Project project, @NotNull String newName, @NotNull ASTNode nameNode)
    throws IncorrectOperationException {
    // The node's PSI, the PSI's file and the file's document may each be null. Any missing one
    // ends in IncorrectOperationException before any text is touched.
    final PsiElement element = nameNode.getPsi();
    final PsiFile file = element == null ? null : element.getContainingFile();
    final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    final Document document = file == null ? null : documentManager.getDocument(file);
    if (document == null) {
      throw new IncorrectOperationException("No document to rename " + nameNode + " in");
    }
    // The range is read before the edit, because the replacement shifts all offsets after it by
    // the difference in name length.
    final TextRange range = nameNode.getTextRange();
    document.replaceString(range.getStartOffset(), range.getEndOffset(), newName);
    // The commit runs at once, so the PSI matches the edited document when the method returns.
    documentManager.commitDocument(document);
  }
}
