package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test framework as the run configuration producers see it: the protocol of its test locations
 * and the files its tests are looked for in.
 */
public interface CidrTestLangSupport {
  @NonNls
  @NotNull
  String getProtocolPrefix();

  @NotNull
  GlobalSearchScope getProjectSourcesScope(@NotNull Project project);

  /**
   * The test, suite or file of tests the element belongs to; null when it belongs to none.
   */
  @Nullable
  CidrTestScopeElement findTestObject(@NotNull PsiElement element);

  /** What joins the patterns of several tests in the test binary's command line. */
  String getPatternSeparatorInCommandLine();
}
