/*
 * Renames an image set by renaming its directory. prepareRenaming puts the directory into the
 * rename map with the set's extension added back, so the user enters only the bare name.
 */
package com.jetbrains.cidr.xcode.model.xcassets.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AssetCatalogRenameProcessor extends RenamePsiElementProcessor {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof ImageSetPsiElement;
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames,
                                @NotNull SearchScope scope) {
        if (element instanceof ImageSetPsiElement) {
            final ImageSetPsiElement set = (ImageSetPsiElement)element;
            // For example, entering "Logo" on a set stored in "Icon.imageset" renames the
            // directory to "Logo.imageset".
            allRenames.put(set.getDirectory(), set.getNewName(newName));
        }
        super.prepareRenaming(element, newName, allRenames, scope);
    }
}
