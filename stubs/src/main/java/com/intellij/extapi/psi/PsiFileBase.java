// Stand-in for the host platform's PsiFileBase: the PSI file of one language over a file view provider.
package com.intellij.extapi.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class PsiFileBase extends PsiElementBase implements PsiFile {
  private final FileViewProvider myViewProvider;
  private final Language myLanguage;

  protected PsiFileBase(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    myViewProvider = viewProvider;
    myLanguage = language;
  }

  public @NotNull FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  @Override
  public @NotNull Project getProject() {
    return myViewProvider.getManager().getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myViewProvider.getVirtualFile();
  }

  @Override
  public @NotNull String getName() {
    return getVirtualFile().getName();
  }

  @Override
  public long getModificationStamp() {
    return getVirtualFile().getTimeStamp();
  }

  @Override
  public @Nullable PsiElement findElementAt(int offset) {
    return null;
  }

  @SuppressWarnings("unchecked")
  protected <T> T @NotNull [] findChildrenByClass(@NotNull Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (PsiElement child : getChildren()) {
      if (aClass.isInstance(child)) result.add((T)child);
    }
    return result.toArray((T[])java.lang.reflect.Array.newInstance(aClass, result.size()));
  }

  @Override
  public @Nullable com.intellij.psi.PsiDirectory getParent() {
    return getContainingDirectory();
  }

  private com.intellij.psi.tree.IElementType myElementType;
  private com.intellij.psi.tree.IElementType myContentElementType;

  /** Sets the element type of the file and the type its contents are parsed as. */
  protected void init(@NotNull com.intellij.psi.tree.IElementType elementType, @NotNull com.intellij.psi.tree.IElementType contentElementType) {
    myElementType = elementType;
    myContentElementType = contentElementType;
  }
}
