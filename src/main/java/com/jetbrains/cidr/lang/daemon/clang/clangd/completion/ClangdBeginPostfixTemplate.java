/*
 * Builds a postfix template, owned by the given provider, that rewrites the chosen expression as
 * the iterator pair expr.begin(), expr.end(). Its selector lists no expressions of its own.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelectorBase;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdBeginPostfixTemplate extends ClangdPostfixTemplate {
  public ClangdBeginPostfixTemplate(ClangdPostfixTemplateProvider provider) {
    super("begin..end", "expr.begin(), expr.end()", new PostfixTemplateExpressionSelectorBase(element -> true) {
      @Override
      protected List<PsiElement> getNonFilteredExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
        // Empty, so the accept-all condition has nothing to filter and no candidate comes from
        // this selector.
        return ContainerUtil.emptyList();
      }
    }, provider);
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // $expr$ appears twice and both take the same text, so v becomes v.begin(), v.end().
    return "$expr$.begin(), $expr$.end()";
  }
}
