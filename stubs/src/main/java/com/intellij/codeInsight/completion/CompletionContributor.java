// Stand-in for the host platform's CompletionContributor: completion providers with the places they apply to.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
  private final List<Pair<ElementPattern<? extends PsiElement>, CompletionProvider<CompletionParameters>>> myProviders = new ArrayList<>();

  public final void extend(@NotNull CompletionType type, @NotNull ElementPattern<? extends PsiElement> place,
                           @NotNull CompletionProvider<CompletionParameters> provider) {
    myProviders.add(Pair.create(place, provider));
  }

  /** Runs every provider whose pattern matches the position completion was invoked at. */
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    for (Pair<ElementPattern<? extends PsiElement>, CompletionProvider<CompletionParameters>> provider : myProviders) {
      ProcessingContext context = new ProcessingContext();
      if (provider.first.accepts(parameters.getPosition(), context)) provider.second.addCompletionVariants(parameters, context, result);
    }
  }
}
