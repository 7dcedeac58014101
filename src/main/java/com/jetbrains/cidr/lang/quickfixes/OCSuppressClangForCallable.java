/*
 * Finds the function definition that encloses the start of the problem's range. It hands that
 * definition's whole text range to wrapLines, so push and ignore land above the definition's first
 * line and pop lands below its last line. Availability and invocation each redo this lookup. The
 * action therefore does nothing when there is no C-family file, no document, or no enclosing
 * definition.
 */
package com.jetbrains.cidr.lang.quickfixes;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.daemon.OCSuppressionGroup;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppresses a problem for the function that holds it: the function's lines are wrapped in
 * push / ignore / pop. Offered only inside a function definition.
 */
public class OCSuppressClangForCallable extends OCSuppressClangAction {
  public OCSuppressClangForCallable(@Nullable OCFile file, @NotNull TextRange range, @NotNull OCSuppressionGroup group) {
    super(file, range, group, "function");
  }

  @Nullable
  private OCFunctionDefinition findFunction() {
    if (myFile == null) return null;
    // Walks up from the leaf at the range's start offset to the nearest OCFunctionDefinition. A
    // problem outside any definition gives null, which hides the action.
    return PsiTreeUtil.getParentOfType(myFile.findElementAt(myRange.getStartOffset()), OCFunctionDefinition.class);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return getDocument(project) != null && findFunction() != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    Document document = getDocument(project);
    OCFunctionDefinition function = findFunction();
    if (document == null || function == null) return;
    TextRange range = function.getTextRange();
    wrapLines(project, document, range.getStartOffset(), range.getEndOffset());
  }
}
