/*
 * Presents an image set as a file-system PSI item backed by its directory, to which it hands off
 * its parent, virtual file, child listing and directory check. Its name is the directory name
 * without the extension. getNewName puts the extension back on any name given for a rename.
 * Equality and hash code follow the wrapped ImageSet, so two wrappers of the same set compare
 * equal.
 */
package com.jetbrains.cidr.xcode.model.xcassets.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.SyntheticFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageSetPsiElement extends SyntheticFileSystemItem {
    @NotNull private final ImageSet mySet;

    public ImageSetPsiElement(Project project, @NotNull ImageSet set) {
        super(project);
        mySet = set;
    }

    @NotNull
    public ImageSet getSet() {
        //noinspection ConstantConditions
        return mySet;
    }

    @NotNull
    public PsiDirectory getDirectory() {
        //noinspection ConstantConditions
        return mySet.getDirectory();
    }

    @Override
    public boolean isDirectory() {
        return getDirectory().isDirectory();
    }

    @Nullable
    @Override
    public PsiFileSystemItem getParent() {
        return getDirectory().getParent();
    }

    @Nullable
    @Override
    public VirtualFile getVirtualFile() {
        return getDirectory().getVirtualFile();
    }

    @Override
    public boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
        return getDirectory().processChildren(processor);
    }

    @NonNls
    public String getNewName(@Nullable String newElementName) {
        final String imageSetExtension = getDirectory().getVirtualFile().getExtension();
        // For example, "Logo" with the extension "imageset" gives "Logo.imageset". A null name, or
        // a directory with no extension, returns the given name unchanged.
        return newElementName == null || imageSetExtension == null ? newElementName : String.format("%s.%s", newElementName, imageSetExtension);
    }

    @Override
    public void checkSetName(String name) throws IncorrectOperationException {
        // The full directory name, extension included, is checked against the directory's own
        // naming rules.
        getDirectory().checkSetName(getNewName(name));
    }

    @Override
    public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
        // The name is ignored here: the directory is renamed separately, and this method just
        // returns it.
        return getDirectory();
    }

    @Override
    @NotNull
    public String getName() {
        // For example, a directory named "Logo.imageset" gives the name "Logo".
        final String setName = getDirectory().getVirtualFile().getNameWithoutExtension();
        return setName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageSetPsiElement that = (ImageSetPsiElement)o;

        return getSet().equals(that.getSet());
    }

    @Override
    public int hashCode() {
        return getSet().hashCode();
    }

    @NotNull
    @Override
    public Language getLanguage() {
        return ImageSetLanguage.INSTANCE;
    }
}
