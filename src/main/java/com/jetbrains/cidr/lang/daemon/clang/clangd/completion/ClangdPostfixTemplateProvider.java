/*
 * Supplies a fixed set of clangd postfix templates to the platform's postfix completion. The
 * constructor builds the set once, passing this provider to each template as its owner, and
 * getTemplates returns that same set on every call.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The postfix templates offered by the clangd completion for C and C++ code.
 */
public class ClangdPostfixTemplateProvider implements PostfixTemplateProvider {
  private final Set<PostfixTemplate> myTemplates;

  public ClangdPostfixTemplateProvider() {
    // LinkedHashSet keeps the templates in the order listed here, and the unmodifiable wrapper
    // keeps callers from changing the shared set.
    myTemplates = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(
      new ClangdAlgorithmFunctionPostfixTemplate(this),
      new ClangdBeginPostfixTemplate(this),
      new ClangdCBeginPostfixTemplate(this),
      new ClangdCRBeginPostfixTemplate(this),
      new ClangdCRefPostfixTemplate(this),
      new ClangdCoAwaitPostfixTemplate(this),
      new ClangdCoReturnPostfixTemplate(this),
      new ClangdCoYieldPostfixTemplate(this)
    )));
  }

  @NotNull
  @Override
  public Set<PostfixTemplate> getTemplates() {
    return myTemplates;
  }

  @Override
  public boolean isTerminalSymbol(char currentChar) {
    // Only '.' and '!' separate an expression from a template key, so both v.begin and v!begin end
    // in a key.
    return currentChar == '.' || currentChar == '!';
  }
}
