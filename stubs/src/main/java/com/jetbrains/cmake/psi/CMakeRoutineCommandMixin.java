// Stand-in for the CMake language engine's CMakeRoutineCommandMixin: a function or macro definition, named by its first argument.
package com.jetbrains.cmake.psi;

import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CMakeRoutineCommandMixin extends CMakeElement, com.intellij.psi.PsiNamedElement {
  PsiElement setName(@NotNull String name) throws IncorrectOperationException;

  @Nullable CMakeArgument getFirstArgument();

  @NotNull CMakeArgument getFirstArgumentNotNull();

  ItemPresentation getPresentation();
}
