/*
 * Builds a postfix template, owned by the given provider, that puts the co_await coroutine
 * operator in front of the chosen expression. The output ignores the element, and the selector
 * finds no expressions itself.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelectorBase;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdCoAwaitPostfixTemplate extends ClangdPostfixTemplate {
    public ClangdCoAwaitPostfixTemplate(ClangdPostfixTemplateProvider provider) {
        super("co_await", "co_await expr", new PostfixTemplateExpressionSelectorBase(element -> true) {
            @Override
            protected List<PsiElement> getNonFilteredExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
                // Returning an empty list means this selector never offers an expression, despite
                // its accept-all condition.
                return ContainerUtil.emptyList();
            }
        }, provider);
    }

    @Nullable
    @Override
    public String getTemplateString(@NotNull final PsiElement element) {
        // A space separates the keyword from the expression, so v becomes co_await v.
        return "co_await $expr$";
    }

}
