// Stand-in for the host platform's PsiFileFactoryImpl: no syntax trees can be built here, so none is made.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiFileFactoryImpl extends PsiFileFactory {
  private final PsiManager myManager;

  public PsiFileFactoryImpl(@NotNull PsiManager manager) {
    myManager = manager;
  }

  public @Nullable PsiFile trySetupPsiForFile(@NotNull VirtualFile virtualFile, @NotNull Language language, boolean physical, boolean markAsCopy) {
    return null;
  }

  @Override
  public PsiFile createFileFromText(@NotNull String name, @NotNull Language language, @NotNull CharSequence text) {
    return null;
  }
}
