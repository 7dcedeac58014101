/*
 * Adapts the generic test run-configuration producer to test objects that are scope elements. The
 * PSI element comes from the scope element, and only executable targets count as test targets. A
 * list of elements is merged into one scope through foldScope. A location is read directly when it
 * is a CidrTestLocation whose protocol prefix matches this framework's. The framework given at
 * construction also supplies the project sources scope.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationBinder;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrTestWithScopeElementsRunConfigurationProducer<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>, CONFIGURATION extends CidrRunConfiguration<BC, TARGET>, TEST_OBJECT extends CidrTestScopeElement>
  extends CidrTestRunConfigurationProducer<BC, TARGET, CONFIGURATION, TEST_OBJECT> {
  /**
   * Set once by either constructor and returned by getTestFramework, so the location prefix check
   * and the sources scope always use the same framework.
   */
  private final @NotNull CidrTestLangSupport myFramework;

  protected CidrTestWithScopeElementsRunConfigurationProducer(@NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> binder,
                                                              @NotNull CidrTestLangSupport framework) {
    super(binder);
    myFramework = framework;
  }

  @Deprecated
  protected CidrTestWithScopeElementsRunConfigurationProducer(@NotNull ConfigurationType configurationType,
                                                              @NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> binder,
                                                              @NotNull CidrTestLangSupport framework) {
    super(configurationType, binder);
    myFramework = framework;
  }

  @Override
  @Contract(pure = true)
  protected @NotNull PsiElement getElement(@NotNull CidrTestScopeElement testObj) {
    return testObj.getElement();
  }

  @Override
  protected boolean isTestTarget(@NotNull TARGET target) {
    return target.isExecutable();
  }

  @Override
  protected @Nullable CidrTestScopeElement determineScope(@NotNull List<CidrTestScopeElement> objects) {
    return foldScope(objects);
  }

  @Override
  protected @Nullable CidrTestScopeElement determineScope(@NotNull CidrTestScopeElement object) {
    // A single element is already its own scope, so no folding is needed, unlike the list
    // overload.
    return object;
  }

  @Override
  protected @Nullable CidrTestScopeElement findTestObject(@NotNull Location location) {
    // The prefix comparison keeps a location produced by another test framework from being read as
    // one of ours; any non-matching location falls through to the superclass lookup.
    if (location instanceof CidrTestLocation &&
        getTestFramework().getProtocolPrefix().equals(((CidrTestLocation)location).getProtocolPrefix())) {
      return ((CidrTestLocation)location).getTestScopeElement();
    }
    else {
      return super.findTestObject(location);
    }
  }

  @Override
  protected @NotNull CidrTestLangSupport getTestFramework() {
    return myFramework;
  }

  @Override
  public @NotNull GlobalSearchScope getProjectSourcesScope(@NotNull Project project) {
    return getTestFramework().getProjectSourcesScope(project);
  }
}
