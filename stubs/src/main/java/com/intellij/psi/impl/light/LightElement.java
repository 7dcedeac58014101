// Stand-in for the host platform's LightElement: a PSI element that belongs to no file's syntax tree.
package com.intellij.psi.impl.light;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LightElement extends com.intellij.openapi.util.UserDataHolderBase implements PsiElement {
  protected final PsiManager myManager;
  private final Language myLanguage;

  protected LightElement(@NotNull PsiManager manager, @NotNull Language language) {
    myManager = manager;
    myLanguage = language;
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  @Override
  public @NotNull Project getProject() {
    return myManager.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return null;
  }

  @Override
  public PsiElement getParent() {
    return null;
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    return null;
  }

  @Override
  public PsiElement getLastChild() {
    return null;
  }

  @Override
  public @Nullable PsiElement getNextSibling() {
    return null;
  }

  @Override
  public @Nullable PsiElement getPrevSibling() {
    return null;
  }

  @Override
  public int getTextOffset() {
    return -1;
  }

  @Override
  public int getTextLength() {
    // Always 0, even when a subclass gives text, whereas the platform's LightElement takes the
    // length of getText().
    return 0;
  }

  @Override
  public String getText() {
    return null;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public ASTNode getNode() {
    return null;
  }
}
