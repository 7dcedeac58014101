/*
 * Fills in and recognises test run configurations from a context. The default `findTestObjects`
 * asks `findTestObject` about the first location only. `findScope` turns the result into one scope
 * through one of the two `determineScope` overloads. Setup writes either pattern mode with the
 * scope's pattern, or suite-and-test mode with the suite and test names, then names the
 * configuration and records the source element. `isConfigurationFromContext` compares exactly
 * those fields. Both refuse configurations that are not `CidrTestRunConfiguration`; setup also
 * refuses a bound target that `isTestTarget` rejects.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationBinder;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData.Mode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a test run configuration from the tests at the context's locations: the test, the suite or
 * the file's tests found there become the suite and test, or the pattern, of the configuration's
 * test data. Subclasses say how test objects are found.
 */
public abstract class CidrTestRunConfigurationBaseProducer<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>, CONFIGURATION extends CidrRunConfiguration<BC, TARGET>, TEST_OBJECT extends CidrTestScopeElement>
  extends RunConfigurationProducer<CONFIGURATION> {
  /**
   * Gives the target bound to a configuration, which setup checks with `isTestTarget`.
   */
  protected final @NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> myBinder;

  protected CidrTestRunConfigurationBaseProducer(@NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> binder) {
    super(true);
    myBinder = binder;
  }

  @Deprecated
  protected CidrTestRunConfigurationBaseProducer(@NotNull ConfigurationType configurationType,
                                                 @NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> binder) {
    super(configurationType);
    myBinder = binder;
  }

  protected abstract @NotNull PsiElement getElement(@NotNull TEST_OBJECT testObj);

  /**
   * Used for zero or several objects; with three objects found, this overload decides the scope.
   */
  protected abstract @Nullable CidrTestScopeElement determineScope(@NotNull List<CidrTestScopeElement> objects);

  /**
   * Used when exactly one object was found.
   */
  protected abstract @Nullable CidrTestScopeElement determineScope(@NotNull CidrTestScopeElement object);

  protected abstract @Nullable CidrTestScopeElement findTestObject(@NotNull Location<?> location);

  public abstract @NotNull String getPatternSeparatorInCommandLine();

  public abstract @NotNull GlobalSearchScope getProjectSourcesScope(@NotNull Project project);

  /** Any target may run the tests unless the producer tells test targets apart. */
  protected boolean isTestTarget(@NotNull TARGET target) {
    return true;
  }

  protected @NotNull List<Location<?>> getLocations(@NotNull ConfigurationContext context) {
    Location<?> location = context.getLocation();
    // Only the context's own location; subclasses may override this to return several.
    return location == null ? List.of() : List.of(location);
  }

  protected @NotNull List<CidrTestScopeElement> findTestObjects(@NotNull ConfigurationContext context) {
    List<Location<?>> locations = getLocations(context);
    // Only the first location is consulted, even when `getLocations` returns more.
    CidrTestScopeElement object = locations.isEmpty() ? null : findTestObject(locations.get(0));
    return object == null ? List.of() : List.of(object);
  }

  /** The one object all the given ones are; null when they are several different ones or none. */
  protected @Nullable CidrTestScopeElement foldScope(@NotNull List<CidrTestScopeElement> objects) {
    // The set drops duplicates by `equals`, keeping the first order: [A, A] folds to A, while [A,
    // B] and [] give null.
    Set<CidrTestScopeElement> distinct = new LinkedHashSet<>(objects);
    return distinct.size() == 1 ? distinct.iterator().next() : null;
  }

  @SuppressWarnings("unchecked")
  private @Nullable CidrTestScopeElement findScope(@NotNull ConfigurationContext context) {
    List<CidrTestScopeElement> objects = findTestObjects(context);
    // Size 1 goes to the single overload; an empty list goes to the list overload.
    return objects.size() == 1 ? determineScope(objects.get(0)) : determineScope(objects);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected boolean setupConfigurationFromContext(@NotNull CONFIGURATION configuration, @NotNull ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    CidrTestScopeElement scope = findScope(context);
    // Without a scope the producer does not apply to this context at all.
    if (scope == null || !(configuration instanceof CidrTestRunConfiguration)) return false;
    TARGET target = myBinder.getTargetAndConfiguration(configuration).first;
    // A null target, meaning none is bound, passes; only a known target that is not a test target
    // is refused.
    if (target != null && !isTestTarget(target)) return false;

    CidrTestRunConfigurationData<?> data = ((CidrTestRunConfiguration)configuration).getTestData();
    // Pattern-like scopes are stored as a pattern; others as a suite name and a test name.
    if (scope.isPatternLike()) {
      data.setTestMode(Mode.PATTERN);
      data.setTestPattern(scope.getPattern());
    }
    else {
      data.setTestMode(Mode.SUITE_TEST);
      data.setTestSuite(scope.getSuiteName());
      data.setTestName(scope.getTestName());
    }
    configuration.setName(scope.getConfigurationName());
    // The source element ties the new configuration to the scope's code element; the scope is cast
    // to this producer's object type.
    sourceElement.set(getElement((TEST_OBJECT)scope));
    return true;
  }

  /** Whether the configuration already runs the tests found in the context. */
  @Override
  public boolean isConfigurationFromContext(@NotNull CONFIGURATION configuration, @NotNull ConfigurationContext context) {
    // Recomputes the scope exactly as setup does, so the same context matches the configuration it
    // produced.
    CidrTestScopeElement scope = findScope(context);
    if (scope == null || !(configuration instanceof CidrTestRunConfiguration)) return false;
    CidrTestRunConfigurationData<?> data = ((CidrTestRunConfiguration)configuration).getTestData();
    if (scope.isPatternLike()) {
      // Both mode and content must agree. A suite-and-test configuration never matches a
      // pattern-like scope, even with equal text.
      return data.getTestMode() == Mode.PATTERN && scope.getPattern().equals(data.getTestPattern());
    }
    // `Objects.equals` lets a null suite or test name match a null stored value.
    return data.getTestMode() == Mode.SUITE_TEST &&
           Objects.equals(scope.getSuiteName(), data.getTestSuite()) && Objects.equals(scope.getTestName(), data.getTestName());
  }
}
