/*
 * Builds a postfix template, owned by the given provider, that wraps the chosen expression in
 * std::algorithmFunction(...). The text it returns ignores the element, and its selector lists no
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

public class ClangdAlgorithmFunctionPostfixTemplate extends ClangdPostfixTemplate {
    public ClangdAlgorithmFunctionPostfixTemplate(ClangdPostfixTemplateProvider provider) {
        super("algorithmFunction", "std::algorithmFunction(expr)", new PostfixTemplateExpressionSelectorBase(element ->
                true) {
            @Override
            protected List<PsiElement> getNonFilteredExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
                // An empty list leaves the accept-all condition nothing to filter, so this
                // selector never proposes a candidate itself.
                return ContainerUtil.emptyList();
            }
        }
, provider);
    }

    @Nullable
    @Override
    public String getTemplateString(@NotNull final PsiElement element) {
        // For an expression v, the $expr$ variable expands to give std::algorithmFunction(v).
        return "std::algorithmFunction($expr$)";
    }

    @Override
    public boolean isEditable() {
        // False marks this template as one the user cannot edit.
        return false;
    }
}
