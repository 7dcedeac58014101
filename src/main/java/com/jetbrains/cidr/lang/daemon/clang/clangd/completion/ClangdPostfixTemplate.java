package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;

import org.jetbrains.annotations.NotNull;

/**
 * A postfix template of the clangd completion: its text is fixed, with $expr$ standing for the
 * expression before the key.
 */
public abstract class ClangdPostfixTemplate extends StringBasedPostfixTemplate {
  protected ClangdPostfixTemplate(@NotNull String name,
                                  @NotNull String example,
                                  @NotNull PostfixTemplateExpressionSelector selector,
                                  @NotNull ClangdPostfixTemplateProvider provider) {
    super(name, example, selector, provider);
  }
}
