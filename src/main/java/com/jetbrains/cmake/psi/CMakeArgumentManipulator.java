/*
 * Lets the platform rewrite a CMake argument: getRangeInElement marks its value (inside the quotes
 * when quoted), and handleContentChange writes new text into the file's document, commits it, then
 * returns the argument or the one rebuilt at its place. getValueFromCMakeLiteralNoEval applies the
 * same quote rule to plain text.
 */
package com.jetbrains.cmake.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.AbstractElementManipulator;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits the text of a CMake argument in its document and tells where the argument's value lies.
 */
public class CMakeArgumentManipulator extends AbstractElementManipulator<CMakeArgument> {
  /**
   * The value of a literal as written, without evaluating variable references: the text inside
   * the double quotes when it is quoted, else the text itself.
   */
  public static @NotNull String getValueFromCMakeLiteralNoEval(@NotNull String literalText) {
    // The length check stops a lone quote character from counting as both quotes: for text of
    // length 1, substring(1, 0) would throw.
    if (literalText.length() >= 2 && literalText.startsWith("\"") && literalText.endsWith("\"")) {
      return literalText.substring(1, literalText.length() - 1);
    }
    return literalText;
  }

  @Override
  public @NotNull TextRange getRangeInElement(@NotNull CMakeArgument element) {
    final String text = element.getText();
    // For "abc" (length 5) the range is 1 to 4, just the letters; an unquoted argument gets the
    // superclass range, the whole element.
    if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
      return new TextRange(1, text.length() - 1);
    }
    return super.getRangeInElement(element);
  }

  @Override
  public @Nullable CMakeArgument handleContentChange(@NotNull CMakeArgument element, @NotNull TextRange range, String newContent)
    throws IncorrectOperationException {
    final PsiFile file = element.getContainingFile();
    final Document document = file == null ? null : PsiDocumentManager.getInstance(element.getProject()).getDocument(file);
    if (document == null) {
      throw new IncorrectOperationException("No document to change " + element + " in");
    }
    final TextRange elementRange = element.getTextRange();
    // The range is relative to the element, so both ends are shifted by the element's start offset
    // in the file.
    document.replaceString(elementRange.getStartOffset() + range.getStartOffset(),
                           elementRange.getStartOffset() + range.getEndOffset(), newContent);
    PsiDocumentManager.getInstance(element.getProject()).commitDocument(document);
    if (element.isValid()) {
      return element;
    }
    // Committing may have rebuilt the tree, so the argument now covering the old start offset is
    // returned instead (the leaf itself may match), or null.
    final PsiElement leaf = file.findElementAt(elementRange.getStartOffset());
    return PsiTreeUtil.getParentOfType(leaf, CMakeArgument.class, false);
  }
}
