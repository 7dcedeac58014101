/*
 * Fills the suite and test fields of a Catch run configuration editor from the project's Catch
 * test objects. The suite adapter collects every non-null suite name that passes the optional
 * filter. collectSuiteTests takes the suite currently typed in the editor and returns the test
 * names of the objects whose suite equals it. Both walk the project through
 * collectStringsFromProject, whose callback gets a pair of a test object and the collection to add
 * to.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationEditor;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Run configuration editor for Catch tests: the suites are the Catch test cases' suites, the tests
 * those of the typed suite.
 */
public class CidrCatchTestRunConfigurationEditor<BC extends CidrBuildConfiguration,
  TARGET extends CidrBuildTarget<BC>,
  CONFIGURATION extends CidrRunConfiguration<BC, TARGET>,
  BCH extends CidrBuildConfigurationHelper<BC, TARGET>>
  extends CidrTestWithScopeElementsRunConfigurationEditor<BC, TARGET, CONFIGURATION, BCH> {

  public CidrCatchTestRunConfigurationEditor(@NotNull Project project, @NotNull BCH configHelper) {
    super(project, configHelper, CidrCatchTestFramework.getInstance());
  }

  @Override
  protected @NotNull MyOCFieldAdapter createSuiteAdapter() {
    return new MyOCFieldAdapter() {
      @Override
      public @NotNull Collection<String> collectValuesFromProject(@NotNull Project project, @Nullable Condition<String> condition) {
        return collectStringsFromProject(project, p -> {
          String suite = p.first.getSuiteName();
          // With a null condition every non-null suite name is kept.
          if (suite != null && (condition == null || condition.value(suite))) p.second.add(suite);
        });
      }
    };
  }

  @Override
  protected @NotNull Set<String> collectSuiteTests() {
    String suite = getTestSuiteText();
    return collectStringsFromProject(myProject, p -> {
      // Objects.equals makes a null suite text match only test objects without a suite name, and
      // objects with a null test name are left out.
      if (Objects.equals(suite, p.first.getSuiteName()) && p.first.getTestName() != null) p.second.add(p.first.getTestName());
    });
  }

  @Override
  protected String getSuitesTipMessage() {
    return CidrCatchBundle.message("catch.testSuitesTip");
  }
}
