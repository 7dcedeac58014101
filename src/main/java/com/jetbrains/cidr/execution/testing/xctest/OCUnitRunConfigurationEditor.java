/*
 * Run configuration editor for OCUnit tests that fills its suite and test fields from scope
 * elements gathered from the project. The suite field offers suite names that pass an optional
 * filter. The test field offers the tests of the suite currently typed, limited to frameworks able
 * to run single tests. Labels, hint and tooltip texts come from the CTestingBundle.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.testing.CTestingBundle;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsFramework;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationEditor;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCUnitRunConfigurationEditor<BC extends CidrBuildConfiguration,
                                                   TARGET extends CidrBuildTarget<BC>,
                                                   CONFIGURATION extends CidrRunConfiguration<BC, TARGET>,
                                                   BCH extends CidrBuildConfigurationHelper<BC, TARGET>>
extends CidrTestWithScopeElementsRunConfigurationEditor<BC, TARGET, CONFIGURATION, BCH> {

  public OCUnitRunConfigurationEditor(@NotNull Project project,
                                      @NotNull BCH configHelper,
                                      @Nullable CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework) {
    super(project, configHelper, framework);
  }

  @Override
  @NotNull
  protected MyOCFieldAdapter createSuiteAdapter() {
    return new MyOCFieldAdapter() {
      @NotNull
      public Collection<String> collectValuesFromProject(@NotNull Project project, @Nullable final Condition<String> filter) {
        // A null filter admits every suite; names are added to the set supplied with each element
        // pair.
        Set<String> suites = collectStringsFromProject(myProject, pair -> {
          if (filter == null || filter.value(pair.getFirst().getSuiteName())) {
            pair.getSecond().add(pair.getFirst().getSuiteName());
          }
        });
        return suites;
      }
    };
  }

  @NotNull
  protected Set<String> collectSuiteTests() {
    Set<String> tests = collectStringsFromProject(myProject, pair -> {
      CidrTestScopeElement element = pair.getFirst();
      // Only elements whose suite equals the current suite text and that name a test are kept;
      // suite-level elements without a test name are skipped.
      if (Objects.equals(getTestSuiteText(), element.getSuiteName()) && element.getTestName() != null) {
        // Elements other than OCUnitTestObject always pass; OCUnit objects pass only when their
        // framework type supports running individual tests.
        if (!(element instanceof OCUnitTestObject) || ((OCUnitTestObject)element).getType().isRunningIndividualTestsSupported()) {
          pair.getSecond().add(element.getTestName());
        }
      }
    });
    return tests;
  }

  @NlsContexts.HintText
  protected String getSuitePlaceholder() {
    return CTestingBundle.message("ocunit.allTestClasses");
  }

  @NlsContexts.Tooltip
  protected String getSuitesTipMessage() {
    return CTestingBundle.message("ocunit.testClassesTip");
  }

  @NlsContexts.Label
  protected String getTestFieldLabelName() {
    return CTestingBundle.message("ocunit.configuration.method");
  }

  @NlsContexts.Label
  protected String getSuiteFieldLabelName() {
    return CTestingBundle.message("ocunit.configuration.class");
  }

  @NlsContexts.StatusText
  protected String getAllTestsMessage() {
    return CTestingBundle.message("ocunit.allTestMethods");
  }
}
