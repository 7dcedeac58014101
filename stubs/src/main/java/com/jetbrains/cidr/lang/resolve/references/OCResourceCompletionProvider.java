// Stand-in for the C/C++ language engine's OCResourceCompletionProvider: offers resource references in the
// arguments of one Objective-C method.
package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.cidr.lang.psi.OCExpression;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Returns the class name and selector given at construction; subclasses build each argument's
 * reference.
 */
public abstract class OCResourceCompletionProvider {
  private final String myClassName;
  private final String myMethodSelector;

  protected OCResourceCompletionProvider(@NonNls @NotNull String className, @NonNls @NotNull String methodSelector) {
    myClassName = className;
    myMethodSelector = methodSelector;
  }

  public @NotNull String getClassName() {
    return myClassName;
  }

  public @NotNull String getMethodSelector() {
    return myMethodSelector;
  }

  protected abstract @Nullable PsiReference createReference(OCExpression expression, @Nullable PsiElement donor);
}
