/*
 * Builds a postfix template, owned by the given provider, that wraps the chosen expression in
 * std::cref(...), giving a std::reference_wrapper to a const value. The selector lists no
 * expressions of its own.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelectorBase;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdCRefPostfixTemplate extends ClangdPostfixTemplate {
    public ClangdCRefPostfixTemplate(ClangdPostfixTemplateProvider provider) {
        super("cref", "std::cref(expr)", new PostfixTemplateExpressionSelectorBase(element -> true) {
            @Override
            protected List<PsiElement> getNonFilteredExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
                // No candidates come from here, so the condition that accepts every element has
                // nothing to act on.
                return ContainerUtil.emptyList();
            }
        }, provider);
    }

    @Nullable
    @Override
    public String getTemplateString(@NotNull final PsiElement element) {
        // For an expression v the result is std::cref(v); the element argument is not read.
        return "std::cref($expr$)";
    }
}
