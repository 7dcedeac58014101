/*
 * Fills the Google Test run configuration editor from one language support object held for the
 * editor's lifetime. Suite completion, the tests listed for the typed suite, and the suite name
 * check all query it. The framework instance given to the superclass ties the editor to Google
 * Test.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationEditor;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Run configuration editor for Google tests: the suites, the tests of a suite and the check of the
 * typed suite come from the Google Test language support.
 */
public class CidrGoogleTestRunConfigurationEditor<BC extends CidrBuildConfiguration,
  TARGET extends CidrBuildTarget<BC>,
  CONFIGURATION extends CidrRunConfiguration<BC, TARGET>,
  BCH extends CidrBuildConfigurationHelper<BC, TARGET>>
  extends CidrTestWithScopeElementsRunConfigurationEditor<BC, TARGET, CONFIGURATION, BCH> {
  /**
   * Typed by the interface, so the lookups rely only on GoogleTestLanguageSupport methods.
   */
  private final GoogleTestLanguageSupport myLanguageSupport = new CidrGoogleTestLanguageSupport();

  public CidrGoogleTestRunConfigurationEditor(@NotNull Project project, @NotNull BCH configHelper) {
    super(project, configHelper, CidrGoogleTestFramework.getInstance());
  }

  @Override
  protected @NotNull MyOCFieldAdapter createSuiteAdapter() {
    return new MyOCFieldAdapter() {
      @Override
      public @NotNull Collection<String> collectValuesFromProject(@NotNull Project project, @Nullable Condition<String> condition) {
        Set<String> suites = myLanguageSupport.collectAllSuiteNames(project, condition);
        // collectAllSuiteNames returns null where suites can't be listed; an empty set then gives
        // no completion values instead of a null collection.
        return suites == null ? Collections.emptySet() : suites;
      }
    };
  }

  @Override
  public boolean isValidSuiteName() {
    String suite = getTestSuiteText();
    // An empty suite field counts as valid; otherwise the suite must exist, asked with null as the
    // test.
    return suite == null || myLanguageSupport.hasTestElement(myProject, suite, null);
  }

  @Override
  protected @NotNull Set<String> collectSuiteTests() {
    // The suite text may be null here, yet a non-null set is required back.
    return myLanguageSupport.collectTestsInSuite(myProject, getTestSuiteText());
  }

  @Override
  protected String getSuitesTipMessage() {
    return CidrGoogleBundle.message("gtest.testSuitesTip");
  }
}
