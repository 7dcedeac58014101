package com.jetbrains.cidr.execution.testing.google;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.jetbrains.cidr.execution.testing.CidrTestLanguageSupport;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the Google tests of a language are listed for the run configuration editor: the suites, the
 * tests of a suite, and whether a suite or test exists.
 */
public interface GoogleTestLanguageSupport extends CidrTestLanguageSupport {
  boolean hasTestElement(@NotNull Project project, @Nullable String suite, @Nullable String test);

  /**
   * The suite names the condition accepts (all when it is null); null where they can't be listed.
   */
  @Nullable
  Set<String> collectAllSuiteNames(@NotNull Project project, @Nullable Condition<String> conditionForSuiteName);

  @NotNull
  Set<String> collectTestsInSuite(@NotNull Project project, @Nullable String suite);
}
