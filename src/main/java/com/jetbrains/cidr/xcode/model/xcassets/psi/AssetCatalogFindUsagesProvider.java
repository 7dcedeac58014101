/*
 * Labels image set elements as "image set" in find-usages output, and leaves every other element
 * to the empty base provider's type.
 */
package com.jetbrains.cidr.xcode.model.xcassets.psi;

import com.intellij.lang.findUsages.EmptyFindUsagesProvider;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class AssetCatalogFindUsagesProvider extends EmptyFindUsagesProvider {
    @NotNull
    @Override
    public String getType(@NotNull PsiElement element) {
        if (element instanceof ImageSetPsiElement) return "image set";
        String type = super.getType(element);
        return type;
    }
}
