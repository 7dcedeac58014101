/*
 * Joins several resource completion providers for one method argument into a single reference.
 * createReference asks every provider for a reference to the same expression and keeps the
 * resource references it gets back. Two or more of them are wrapped in a composite that merges
 * their completion items and resolves through them in provider order.
 */
package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.cidr.lang.psi.OCExpression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Several providers for one method argument (such as an image set, a file with its extension and a file without it):
 * the argument gets one reference offering the items of all of them and resolving through the first that resolves.
 */
public class CompositeResourceCompletionProvider extends OCResourceCompletionProvider {
  private final OCResourceCompletionProvider[] myProviders;

  public CompositeResourceCompletionProvider(@NotNull OCResourceCompletionProvider @NotNull ... providers) {
    // At least one provider is needed, because the class name and method selector are taken from
    // the first.
    super(providers[0].getClassName(), providers[0].getMethodSelector());
    myProviders = providers;
  }

  @Override
  protected @Nullable PsiReference createReference(OCExpression expression, @Nullable PsiElement donor) {
    List<OCResourceReference> references = new ArrayList<>();
    for (OCResourceCompletionProvider provider : myProviders) {
      // Null results, and references that are not resource references, are dropped.
      if (provider.createReference(expression, donor) instanceof OCResourceReference reference) references.add(reference);
    }
    // No reference gives null, and a single one is returned unwrapped, so a composite exists only
    // for two or more.
    if (references.size() < 2) return references.isEmpty() ? null : references.get(0);
    return new CompositeReference(references);
  }

  private static final class CompositeReference implements OCResourceReference {
    private final List<OCResourceReference> myReferences;

    private CompositeReference(@NotNull List<OCResourceReference> references) {
      myReferences = references;
    }

    @Override
    public @NotNull List<LookupElement> getLookupElements(@NotNull String openingQuote, @NotNull String closingQuote) {
      // An item that two providers offer is listed once.
      Map<String, LookupElement> elements = new LinkedHashMap<>();
      for (OCResourceReference reference : myReferences) {
        for (LookupElement element : reference.getLookupElements(openingQuote, closingQuote)) {
          // For equal lookup strings the earlier provider's element wins, and the map keeps the
          // order in which items were first seen.
          elements.putIfAbsent(element.getLookupString(), element);
        }
      }
      return new ArrayList<>(elements.values());
    }

    @Override
    public @Nullable PsiElement resolve() {
      // Provider order decides: the first non-null target is returned, or null when none resolves.
      for (OCResourceReference reference : myReferences) {
        PsiElement target = reference.resolve();
        if (target != null) return target;
      }
      return null;
    }

    @Override
    public boolean isReferenceTo(@NotNull PsiElement element) {
      // Compares against that first target only, so an element that a later provider would resolve
      // to is not matched.
      return element.equals(resolve());
    }

    @Override
    public @NotNull PsiElement getElement() {
      // Element, range and canonical text come from the first reference; all of them were created
      // for the same expression.
      return myReferences.get(0).getElement();
    }

    @Override
    public @NotNull TextRange getRangeInElement() {
      return myReferences.get(0).getRangeInElement();
    }

    @Override
    public @NotNull String getCanonicalText() {
      return myReferences.get(0).getCanonicalText();
    }
  }
}
