/*
 * A completion-only reference that offers a fixed list of font names and never resolves to a
 * target. getLookupElements wraps each stored name in the caller's quote strings and ranks it at
 * the highest completion priority. getVariants returns an empty array, so the suggestions come
 * from getLookupElements rather than from the standard variant list.
 */
package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.editor.completion.OCCompletionPriority;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCFontResourceReference extends PsiCachingReferenceBase<PsiElement> implements OCResourceReference {
  private final List<String> myVariants;

  public OCFontResourceReference(final PsiElement psiElement, final List<String> variants) {
    // The second argument marks the reference soft, so an unresolved result is not reported as an
    // error, and resolveInner always returns null.
    super(psiElement, true);
    myVariants = variants;
  }

  @Override
  public @NotNull List<LookupElement> getLookupElements(@NlsSafe @NotNull final String openingQuote,
                                                        @NlsSafe @NotNull final String closingQuote) {
    // For example, the variant Helvetica with a double quote on both sides becomes the lookup
    // string "Helvetica", quotes included.
    return ContainerUtil.map(myVariants, variant -> {
      variant = openingQuote + variant + closingQuote;
      return OCCompletionPriority.elementWithPriority(LookupElementBuilder.create(variant), OCCompletionPriority.HIGHEST_PRIORITY);
    });
  }

  @Override
  public @Nullable PsiElement resolveInner() {
    return null;
  }

  @Override
  public @NotNull Object @NotNull [] getVariants() {
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The inherited comparison runs first, and the variant lists are then compared element by
    // element.
    if (!super.equals(o)) return false;
    OCFontResourceReference reference = (OCFontResourceReference)o;
    return Objects.equals(myVariants, reference.myVariants);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), myVariants);
  }
}
