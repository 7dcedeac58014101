package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiReference;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A reference from a string argument to a resource (a file, a font, a string key) that offers its own completion items.
 */
public interface OCResourceReference extends PsiReference {
  /**
   * The completion items, each wrapped in the given quotes (empty when the caret is already inside the literal).
   */
  @NotNull List<LookupElement> getLookupElements(@NotNull String openingQuote, @NotNull String closingQuote);
}
