// Stand-in for the host platform's PsiReferenceRegistrar: keeps the reference providers registered with their patterns.
package com.intellij.psi;

import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Registering only appends the pattern and provider to this list, with no priority, and nothing
 * here matches them against elements.
 */
public class PsiReferenceRegistrar {
  private final List<Pair<ElementPattern<? extends PsiElement>, PsiReferenceProvider>> myProviders = new ArrayList<>();

  public void registerReferenceProvider(@NotNull ElementPattern<? extends PsiElement> pattern, @NotNull PsiReferenceProvider provider) {
    myProviders.add(Pair.create(pattern, provider));
  }

  public @NotNull List<Pair<ElementPattern<? extends PsiElement>, PsiReferenceProvider>> getProviders() {
    return myProviders;
  }
}
