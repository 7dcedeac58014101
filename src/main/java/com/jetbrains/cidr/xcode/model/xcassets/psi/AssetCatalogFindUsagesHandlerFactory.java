/*
 * Lets find-usages run on image set elements by searching for the directory behind each set.
 * canFindUsages accepts only valid ImageSetPsiElement instances, and createFindUsagesHandler wraps
 * that element's directory in a plain handler.
 */
package com.jetbrains.cidr.xcode.model.xcassets.psi;

import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesHandlerFactory;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetCatalogFindUsagesHandlerFactory extends FindUsagesHandlerFactory {
    @Override
    public boolean canFindUsages(@NotNull PsiElement element) {
        return element.isValid() && element instanceof ImageSetPsiElement;
    }

    @Nullable
    @Override
    public FindUsagesHandler createFindUsagesHandler(@NotNull PsiElement element, boolean forHighlightUsages) {
        if (element instanceof ImageSetPsiElement) {
            final PsiDirectory directory = ((ImageSetPsiElement)element).getDirectory();
            // Usages are searched for the set's directory, not for the synthetic element itself.
            return new FindUsagesHandler(directory) {};
        }
        return null;
    }
}
