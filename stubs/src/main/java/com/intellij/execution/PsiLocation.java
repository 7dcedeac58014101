// Stand-in for the host platform's PsiLocation: the place of one PSI element.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiLocation<E extends PsiElement> extends Location<E> {
  private final E myElement;

  public PsiLocation(@NotNull E element) {
    myElement = element;
  }

  /** The location of the element; null for no element. */
  public static @Nullable <E extends PsiElement> Location<E> fromPsiElement(@Nullable E element) {
    return element == null ? null : new PsiLocation<>(element);
  }

  @Override
  public @NotNull E getPsiElement() {
    return myElement;
  }

  @Override
  public @NotNull Project getProject() {
    return myElement.getProject();
  }
}
