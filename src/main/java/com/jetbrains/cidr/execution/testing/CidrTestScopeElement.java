package com.jetbrains.cidr.execution.testing;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test, a suite or a group of tests as a run configuration or the test tree addresses it: its
 * path is the suite and test names joined by {@link #SEPARATOR}, its pattern what the test binary
 * is given on the command line.
 */
public interface CidrTestScopeElement {
  @NonNls String SEPARATOR = "/";

  @NotNull
  PsiElement getElement();

  @Nullable
  String getId();

  @Nullable
  String getSuiteName();

  @Nullable
  String getTestName();

  boolean isTest();

  boolean isPatternLike();

  @NotNull
  String getTestPath();

  @NotNull
  String getPattern();

  @Nullable
  String getConfigurationName();

  default long getSortIndex() {
    return -1L;
  }
}
