// Stand-in for the host platform's AbstractElementManipulator: the whole text is the value unless a subclass says otherwise.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractElementManipulator<T extends PsiElement> implements ElementManipulator<T> {
  @Override
  public @Nullable T handleContentChange(@NotNull T element, String newContent) throws IncorrectOperationException {
    return handleContentChange(element, getRangeInElement(element), newContent);
  }

  @Override
  public @NotNull TextRange getRangeInElement(@NotNull T element) {
    String text = element.getText();
    return new TextRange(0, text == null ? 0 : text.length());
  }
}
