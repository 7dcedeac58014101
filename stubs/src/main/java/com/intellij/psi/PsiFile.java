// Stand-in for the host platform's PsiFile: the syntax tree of one file.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;

public interface PsiFile extends PsiFileSystemItem, com.intellij.pom.Navigatable {
  @Override
  default boolean isDirectory() {
    return false;
  }

  /** A file has no children in the file system. */
  @Override
  default boolean processChildren(@NotNull com.intellij.psi.search.PsiElementProcessor<PsiFileSystemItem> processor) {
    return true;
  }

  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  VirtualFile getVirtualFile();

  @NotNull String getName();

  long getModificationStamp();

  @Nullable PsiElement findElementAt(int offset);

  /** The reference at the offset: one of the leaf there or of a parent of it, whose range holds the offset. */
  @Override
  default @Nullable PsiReference findReferenceAt(int offset) {
    for (PsiElement element = findElementAt(offset); element != null && element != this; element = element.getParent()) {
      for (PsiReference reference : element.getReferences()) {
        if (reference.getRangeInElement().shiftRight(element.getTextRange().getStartOffset()).containsOffset(offset)) return reference;
      }
    }
    return null;
  }

  Project getProject();

  default com.intellij.openapi.fileTypes.FileType getFileType() {
    return null;
  }

  default @Nullable PsiDirectory getContainingDirectory() {
    return null;
  }

  default @NotNull com.intellij.lang.Language getLanguage() {
    return com.intellij.lang.Language.ANY;
  }

  default @Nullable PsiDirectory getParent() {
    return getContainingDirectory();
  }

  default @NotNull FileViewProvider getViewProvider() {
    throw new UnsupportedOperationException("No view provider for " + this);
  }

  default @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon(int flags) {
    return null;
  }

  /** The file this one was copied from; a file that is no copy is its own original. */
  default @NotNull PsiFile getOriginalFile() {
    return this;
  }
}
