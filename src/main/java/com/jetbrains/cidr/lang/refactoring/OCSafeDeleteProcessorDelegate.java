/*
 * Plugs C-family files into the platform's safe delete. handlesElement claims only OCFile
 * elements. findUsages collects each reference to the file whose element is not inside something
 * else being deleted. The other two hooks return empty lists, so nothing extra is deleted with the
 * file and it reports no conflicts of its own.
 */
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.cidr.lang.psi.OCFile;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Safe delete of C-family files: the references to the file outside the deleted elements are its
 * usages; nothing else is deleted with it and there are no conflicts of its own.
 */
public class OCSafeDeleteProcessorDelegate implements SafeDeleteProcessorDelegate {
  @Override
  public boolean handlesElement(PsiElement element) {
    return element instanceof OCFile;
  }

  @Override
  public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, PsiElement @NotNull [] allElementsToDelete, @NotNull List<UsageInfo> result) {
    // The platform's default condition holds for elements lying inside any of the elements being
    // deleted. A reference from within another file removed in the same run is thus not a usage.
    var insideDeleted = SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete);
    ReferencesSearch.search(element).forEach((PsiReference reference) -> {
      PsiElement usage = reference.getElement();
      if (!insideDeleted.value(usage)) result.add(new UsageInfo(usage));
      // Returning true lets the search run over all references instead of stopping at the first.
      return true;
    });
    // The same condition goes to the search for non-code usages, with the file as the element
    // whose occurrences are sought.
    return new NonCodeUsageSearchInfo(insideDeleted, element);
  }

  @Override
  public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                              @NotNull Collection<PsiElement> allElementsToDelete,
                                                              boolean askUser) {
    return Collections.emptyList();
  }

  @Override
  public @NotNull Collection<String> findConflicts(@NotNull PsiElement element, PsiElement @NotNull [] allElementsToDelete) {
    return Collections.emptyList();
  }
}
