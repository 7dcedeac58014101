/*
 * Wraps one image spec as a standalone PSI element, so the move handler can recognise specs as
 * drop targets and sources. It has no parent or containing file and always reports itself valid.
 * It compares equal to any wrapper of an equal spec. The PSI manager is looked up from the project
 * once, at construction.
 */
package com.jetbrains.cidr.xcode.model.xcassets.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.FakePsiElement;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;

import org.jetbrains.annotations.NotNull;

public class ImageSpecPsiElement extends FakePsiElement {
    @NotNull private final ImageSpec myImageSpec;
    @NotNull private final PsiManager myManager;

    public ImageSpecPsiElement(@NotNull ImageSpec imageSpec, @NotNull Project project) {
        myImageSpec = imageSpec;
        myManager = PsiManager.getInstance(project);
    }

    @NotNull
    public ImageSpec getImageSpec() {
        //noinspection ConstantConditions
        return myImageSpec;
    }

    @Override
    public PsiElement getParent() {
        return null;
    }

    @Override
    public PsiFile getContainingFile() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageSpecPsiElement element = (ImageSpecPsiElement)o;

        if (!myImageSpec.equals(element.myImageSpec)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return myImageSpec.hashCode();
    }

    @Override
    public boolean isValid() {
        // Validity does not depend on the spec or its file, so a wrapper stays valid even after
        // the spec's file is removed.
        return true;
    }

    @NotNull
    @Override
    public PsiManager getManager() {
        return myManager;
    }
}
