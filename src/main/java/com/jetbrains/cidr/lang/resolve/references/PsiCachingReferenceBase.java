package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference over its whole element that resolves through {@link #resolveInner()}; two references are equal when
 * they are of one class over one element and range.
 */
public abstract class PsiCachingReferenceBase<T extends PsiElement> extends PsiReferenceBase<T> {
  protected PsiCachingReferenceBase(@NotNull T element, boolean soft) {
    super(element, soft);
  }

  public abstract @Nullable PsiElement resolveInner();

  @Override
  public @Nullable PsiElement resolve() {
    return resolveInner();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PsiCachingReferenceBase<?> reference = (PsiCachingReferenceBase<?>)o;
    return myElement.equals(reference.myElement) && getRangeInElement().equals(reference.getRangeInElement());
  }

  @Override
  public int hashCode() {
    return Objects.hash(myElement, getRangeInElement());
  }
}
