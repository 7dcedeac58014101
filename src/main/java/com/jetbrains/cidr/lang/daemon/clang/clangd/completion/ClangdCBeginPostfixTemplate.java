/*
 * Builds a postfix template, owned by the given provider, that turns the chosen expression into
 * the const iterator pair expr.cbegin(), expr.cend(). The selector itself supplies no expressions.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelectorBase;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdCBeginPostfixTemplate extends ClangdPostfixTemplate {
  public ClangdCBeginPostfixTemplate(ClangdPostfixTemplateProvider provider) {
    super("cbegin..cend", "expr.cbegin(), expr.cend()", new PostfixTemplateExpressionSelectorBase(element -> true) {
      @Override
      protected List<PsiElement> getNonFilteredExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
        // No candidates are produced here, so the element -> true condition never filters
        // anything.
        return ContainerUtil.emptyList();
      }
    }, provider);
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // Both $expr$ variables get the same expression, e.g. v gives v.cbegin(), v.cend().
    return "$expr$.cbegin(), $expr$.cend()";
  }
}
