package com.jetbrains.cidr.xcode.model.xcassets.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.Nullable;

public interface AssetCatalogImageReference extends PsiReference {

    /** Returns the element to delete for this reference, or null. */
    @Nullable
    PsiElement getElementToDelete();
}
