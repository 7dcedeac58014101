// Stand-in for the host platform's PostfixTemplateWithExpressionSelector: a postfix template applied to the expressions its selector finds.
package com.intellij.codeInsight.template.postfix.templates;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only stores and returns the selector; unlike the platform class, it never asks the selector
 * where the template applies.
 */
public abstract class PostfixTemplateWithExpressionSelector extends PostfixTemplate {
  private final @NotNull PostfixTemplateExpressionSelector mySelector;

  protected PostfixTemplateWithExpressionSelector(@Nullable String id, @NotNull String name, @NotNull String example,
                                                  @NotNull PostfixTemplateExpressionSelector selector,
                                                  @Nullable PostfixTemplateProvider provider) {
    super(id, name, example, provider);
    mySelector = selector;
  }

  public @NotNull PostfixTemplateExpressionSelector getSelector() {
    return mySelector;
  }
}
