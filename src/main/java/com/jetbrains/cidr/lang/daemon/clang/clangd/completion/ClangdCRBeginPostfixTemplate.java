/*
 * Builds a postfix template, owned by the given provider, that expands the chosen expression into
 * the const reverse iterator pair expr.crbegin(), expr.crend(). Its selector returns no
 * expressions itself.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelectorBase;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdCRBeginPostfixTemplate extends ClangdPostfixTemplate {
  public ClangdCRBeginPostfixTemplate(ClangdPostfixTemplateProvider provider) {
    super("crbegin..crend", "expr.crbegin(), expr.crend()", new PostfixTemplateExpressionSelectorBase(element -> true) {
      @Override
      protected List<PsiElement> getNonFilteredExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
        // An empty list means this selector proposes nothing, whatever its accept-all condition
        // would allow.
        return ContainerUtil.emptyList();
      }
    }, provider);
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // The same text fills both $expr$ variables, so v expands to v.crbegin(), v.crend().
    return "$expr$.crbegin(), $expr$.crend()";
  }
}
