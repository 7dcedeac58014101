// Stand-in for the host platform's PostfixTemplateExpressionSelectorBase: the candidate expressions kept by a condition.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class PostfixTemplateExpressionSelectorBase implements PostfixTemplateExpressionSelector {
  protected final @NotNull Condition<? super PsiElement> myAdditionalCondition;

  public PostfixTemplateExpressionSelectorBase(@Nullable Condition<? super PsiElement> condition) {
    myAdditionalCondition = condition != null ? condition : element -> true;
  }

  @Override
  public boolean hasExpression(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset) {
    return !getExpressions(context, copyDocument, newOffset).isEmpty();
  }

  @Override
  public @NotNull List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement element : getNonFilteredExpressions(context, document, offset)) {
      // Keeps an element on the condition alone; the platform's selector also drops elements whose
      // text range does not end at the offset.
      if (myAdditionalCondition.value(element)) result.add(element);
    }
    return result;
  }

  protected abstract List<PsiElement> getNonFilteredExpressions(@NotNull PsiElement context, @NotNull Document document, int offset);
}
