// Stand-in for the host platform's SafeDeleteProcessorDelegate: an extension that finds the usages
// and conflicts of the elements of its kind before they are deleted.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * This declares fewer methods than the platform interface, which also has preprocessUsages and
 * prepareForDeletion.
 */
public interface SafeDeleteProcessorDelegate {
  ExtensionPointName<SafeDeleteProcessorDelegate> EP_NAME = ExtensionPointName.create("com.intellij.refactoring.safeDeleteProcessor");

  boolean handlesElement(PsiElement element);

  @Nullable NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, PsiElement @NotNull [] allElementsToDelete,
                                              @NotNull List<UsageInfo> result);

  @Nullable Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                                  @NotNull Collection<PsiElement> allElementsToDelete,
                                                                  boolean askUser);

  @Nullable Collection<String> findConflicts(@NotNull PsiElement element, PsiElement @NotNull [] allElementsToDelete);
}
