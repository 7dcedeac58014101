/*
 * Gives the name token of a CMake command call its editor behaviour. Its name is the raw token
 * text, its reference is a cached CMakeCommandCallPsiReference, and renaming is delegated to
 * CMakeRenameUtils with this element's AST node.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cmake.refactoring.CMakeRenameUtils;
import com.jetbrains.cmake.resolve.command.CMakeCommandCallPsiReference;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"ALL", "ConstantConditions"})
public class CMakeCommandNameImplMixin extends CMakeElementBase implements CMakeCommandNameMixin {
  public CMakeCommandNameImplMixin(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public PsiPolyVariantReference getReference() {
    // The reference is cached with this element as its dependency, so it is rebuilt once the
    // element changes.
    return CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result.create(new CMakeCommandCallPsiReference(this), this));
  }


  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    CMakeRenameUtils.renameCommandCall(getProject(), newName, getNode());
    return this;
  }

  @NotNull
  @Override
  public String getName() {
    // The raw text is returned with no case folding, so names written in different letter case
    // stay distinct here.
    return this.getText();
  }
}
