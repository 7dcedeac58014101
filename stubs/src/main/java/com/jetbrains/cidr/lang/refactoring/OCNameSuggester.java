// Stand-in for the C/C++ language engine's OCNameSuggester: names for new or renamed symbols; here the symbol's name with the first number that no declarator in the context's file uses.
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.util.OCCodeInsightUtil;
import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.stream.Collectors;

public final class OCNameSuggester {
  private OCNameSuggester() {
  }

  public static @NotNull String suggestUniqueName(@NotNull OCSymbol symbol, @NotNull PsiElement context, @NotNull Project project) {
    Set<String> used = OCCodeInsightUtil.collectDeclarators(context.getContainingFile()).stream().map(PsiNamedElement::getName).collect(Collectors.toSet());
    for (int i = 1; ; i++) {
      String name = symbol.getName() + i;
      if (!used.contains(name)) return name;
    }
  }
}
