/*
 * Finds the uses of a localized string key by scanning the search scope for the key as a word in
 * string contexts. execute runs the work inside a read action. doExecute converts the key's name
 * into a search word and asks the search helper for every element containing that word. For each
 * hit it takes candidate references from an enclosing string literal, or from the macro call at
 * the hit offset, and passes to the consumer those that resolve to the key.
 */
package com.jetbrains.cidr.strings;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;
import com.jetbrains.cidr.lang.psi.OCLocalizedString;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCStringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class OCLocalizedStringReferencesSearch implements QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {
  @Override
  public boolean execute(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
    return ReadAction.compute(() -> doExecute(queryParameters, consumer));
  }

  private static Boolean doExecute(ReferencesSearch.SearchParameters queryParameters, Processor<? super PsiReference> consumer) {
    PsiElement string = queryParameters.getElementToSearch();
    // Any other element is skipped, and returning true lets the remaining searchers run.
    if (!(string instanceof OCLocalizedString)) {
      return true;
    }

    PsiSearchHelper helper = PsiSearchHelper.getInstance(string.getProject());
    String text = ((OCLocalizedString)string).getName();
    // A null or empty name gives no word to look for, so nothing is reported.
    if (text != null && !text.isEmpty()) {
      // The word search uses the name as converted by createSearchString, not the raw name.
      text = OCStringsEscapeUtils.createSearchString(text);
      return helper.processElementsWithWord((element, offsetInElement) -> {
        // Strings inside localization macros are not valid string literals in OCLanguage.
        // Therefore, we need to find reference for these elements manually

        PsiReference[] references = PsiReference.EMPTY_ARRAY;
        OCStringLiteralExpression stringLiteral = PsiTreeUtil.getNonStrictParentOfType(element, OCStringLiteralExpression.class);
        if (stringLiteral != null) {
          references = element.getReferences();
        }
        else if (element instanceof OCMacroCall) {
          // Only the one reference at the matched offset in the macro call is checked; it may be
          // null, and the loop below skips it.
          references = new PsiReference[] {(element).findReferenceAt(offsetInElement)};
        }

        for (PsiReference reference : references) {
          if (reference != null && reference.isReferenceTo(string)) {
            // A false return from the consumer stops the whole word scan, not just this element.
            if (!consumer.process(reference)) {
              return false;
            }
          }
        }
        return true;
      }, queryParameters.getEffectiveSearchScope(), text, UsageSearchContext.IN_STRINGS, true);
    }
    return true;
  }
}
