/*
 * Extends the Objective-C safe-delete handling so that deleting an element also deletes the asset
 * catalog entries that reference it, and warns when a file is used as a resource by the Xcode
 * project. getAdditionalElementsToDelete runs a reference search and collects the element to
 * delete from each AssetCatalogImageReference, tagging it with a user-data marker. findUsages
 * later sees that marker and skips the normal usage search for those elements. findConflicts adds
 * one warning, but only when the parent reports no conflicts and the project metadata references
 * the file.
 */
package com.jetbrains.cidr.refactoring.safeDelete;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.Processor;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.refactoring.OCSafeDeleteProcessorDelegate;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.model.xcassets.psi.AssetCatalogImageReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AppCodeSafeDeleteProcessorDelegate extends OCSafeDeleteProcessorDelegate {

  /**
   * The marker is only checked for non-null, so the stored true just flags elements that
   * getAdditionalElementsToDelete added.
   */
  private static final Key<Object> ASSET_CATALOG_IMAGE_REF_KEY = Key.create("asset-catalog-image-ref");

  @Override
  public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, PsiElement @NotNull [] allElementsToDelete, @NotNull List<UsageInfo> result) {
    // Marked elements add nothing to result. The returned info treats anything inside the deleted
    // set as inside, and passes the element itself on for the non-code usage search.
    if (element.getUserData(ASSET_CATALOG_IMAGE_REF_KEY) != null) {
      return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete), element);
    }
    return super.findUsages(element, allElementsToDelete, result);
  }

  @Override
  public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                              @NotNull Collection<PsiElement> allElementsToDelete,
                                                              boolean askUser) {
    final List<PsiElement> result = new ArrayList<>();
    // Returning true keeps the search going, so every asset catalog reference contributes. When
    // none exist, an empty list is returned, not null.
    ReferencesSearch.search(element).forEach(
      (Processor<PsiReference>)reference -> {
        if (reference instanceof AssetCatalogImageReference) {
          PsiElement elementToDelete = ((AssetCatalogImageReference)reference).getElementToDelete();
          // References whose getElementToDelete returns null are skipped without being tagged.
          if (elementToDelete != null) {
            // Tagging before adding lets findUsages recognise the element when the processor later
            // searches its usages.
            elementToDelete.putUserData(ASSET_CATALOG_IMAGE_REF_KEY, true);
            result.add(elementToDelete);
          }
        }
        return true;
      }
    );
    return result;
  }

  @Override
  public @NotNull Collection<@Nls String> findConflicts(@NotNull PsiElement element, PsiElement @NotNull [] allElementsToDelete) {
    Collection<String> conflicts = super.findConflicts(element, allElementsToDelete);
    // The resource warning is shown only when the parent found no conflicts. Otherwise the
    // parent's conflicts are returned unchanged, and the warning is never merged with them.
    if (conflicts.isEmpty() && element instanceof PsiFile && isReferencedFromProjectFileAsResource((PsiFile)element)) {
      return Collections.singleton(AppCodeBundle.message("refactoring.safe.delete.resource.0.is.referenced.from.the.project.file.safe.delete.will.remove.all.references",
                                                         ((PsiFile)element).getName()));
    }
    return conflicts;
  }

  protected static boolean isReferencedFromProjectFileAsResource(@NotNull PsiFile file) {
    final XcodeMetaData metaData = XcodeMetaData.getInstance(file.getProject());
    final VirtualFile virtualFile = file.getVirtualFile();
    // A file without a virtual file, or with no references in the project metadata, is not treated
    // as a resource.
    if (virtualFile == null || metaData.findAllReferences(virtualFile).isEmpty()) return false;
    // Any referenced file that is not an OCFile counts as a resource. An OCFile counts only when
    // isFromNonSourceBuildPhase reports true for it.
    return !(file instanceof OCFile) || metaData.isFromNonSourceBuildPhase(virtualFile);
  }
}
