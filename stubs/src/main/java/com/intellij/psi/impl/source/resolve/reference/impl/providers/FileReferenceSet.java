// Stand-in for the host platform's FileReferenceSet: the file references of the segments of a path in an element.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class FileReferenceSet {
  private final PsiElement myElement;

  public FileReferenceSet(@NotNull PsiElement element) {
    myElement = element;
  }

  public static @NotNull FileReferenceSet createSet(@NotNull PsiElement element, boolean soft, boolean endingSlashNotAllowed,
                                                    boolean urlEncoded) {
    return new FileReferenceSet(element);
  }

  public @NotNull PsiElement getElement() {
    return myElement;
  }

  /** The references of the path segments; resolving them needs the PSI of the file system, so none are made here. */
  public FileReference @NotNull [] getAllReferences() {
    return new FileReference[0];
  }
}
