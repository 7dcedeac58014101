// Stand-in for the host platform's TestFinder: finds the tests of a class and the classes a test tests (Navigate | Test).
package com.intellij.testIntegration;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public interface TestFinder {
  @Nullable PsiElement findSourceElement(@NotNull PsiElement from);

  @NotNull Collection<PsiElement> findTestsForClass(@NotNull PsiElement element);

  @NotNull Collection<PsiElement> findClassesForTest(@NotNull PsiElement element);

  boolean isTest(@NotNull PsiElement element);
}
