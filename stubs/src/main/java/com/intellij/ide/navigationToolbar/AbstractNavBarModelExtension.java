// Stand-in for the host platform's AbstractNavBarModelExtension: lets a plug-in change what the navigation bar shows for elements.
package com.intellij.ide.navigationToolbar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractNavBarModelExtension {
  /** The text shown for the object; null leaves it to others. */
  public abstract @Nullable String getPresentableText(Object object);

  /** The element shown before this one; null leaves it to others. */
  public @Nullable PsiElement getParent(PsiElement psiElement) {
    return null;
  }

  /** The element shown in place of the given one. */
  public @Nullable PsiElement adjustElement(@NotNull PsiElement psiElement) {
    return psiElement;
  }

  /** Roots shown besides the project's content. */
  public @NotNull Collection<VirtualFile> additionalRoots(Project project) {
    return Collections.emptyList();
  }
}
