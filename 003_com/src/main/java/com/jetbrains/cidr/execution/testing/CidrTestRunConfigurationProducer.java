package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.execution.configurations.ConfigurationType;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationBinder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test producer of one test framework: the framework finds the test, the suite or the file's
 * tests at a location, and only the targets the producer accepts run them.
 */
public abstract class CidrTestRunConfigurationProducer<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>, CONFIGURATION extends CidrRunConfiguration<BC, TARGET>, TEST_OBJECT extends CidrTestScopeElement>
  extends CidrTestRunConfigurationBaseProducer<BC, TARGET, CONFIGURATION, TEST_OBJECT> {
  protected CidrTestRunConfigurationProducer(@NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> binder) {
    super(binder);
  }

  @Deprecated
  protected CidrTestRunConfigurationProducer(@NotNull ConfigurationType configurationType,
                                             @NotNull CidrTargetRunConfigurationBinder<BC, TARGET, ? super CONFIGURATION> binder) {
    super(configurationType, binder);
  }

  @Override
  protected abstract boolean isTestTarget(@NotNull TARGET target);

  protected abstract @Nullable CidrTestScopeElement determineScope(@NotNull List<CidrTestScopeElement> objects);

  protected abstract @Nullable CidrTestScopeElement determineScope(@NotNull CidrTestScopeElement object);

  protected abstract @NotNull CidrTestLangSupport getTestFramework();

  /** The test the framework finds at the location's element: the test, its suite, or the file. */
  @Override
  @SuppressWarnings("unchecked")
  protected @Nullable TEST_OBJECT findTestObject(@NotNull Location<?> location) {
    return (TEST_OBJECT)getTestFramework().findTestObject(location.getPsiElement());
  }

  protected @NotNull List<CidrTestScopeElement> findTestObjects(@NotNull ConfigurationContext context) {
    Location<?> location = context.getLocation();
    CidrTestScopeElement object = location == null ? null : findTestObject(location);
    return object == null ? List.of() : List.of(object);
  }

  /** The one object all the given ones are; null when they are several different ones or none. */
  protected @Nullable CidrTestScopeElement foldScope(@NotNull List<CidrTestScopeElement> objects) {
    Set<CidrTestScopeElement> distinct = new LinkedHashSet<>(objects);
    return distinct.size() == 1 ? distinct.iterator().next() : null;
  }

  @SuppressWarnings("unchecked")
  private @Nullable CidrTestScopeElement findScope(@NotNull ConfigurationContext context) {
    List<CidrTestScopeElement> objects = findTestObjects(context);
    return objects.size() == 1 ? determineScope(objects.get(0)) : determineScope(objects);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected boolean setupConfigurationFromContext(@NotNull CONFIGURATION configuration, @NotNull ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    CidrTestScopeElement scope = findScope(context);
    if (scope == null || !(configuration instanceof CidrTestRunConfiguration)) return false;
    TARGET target = myBinder.getTargetAndConfiguration(configuration).first;
    if (target != null && !isTestTarget(target)) return false;

    CidrTestRunConfigurationData<?> data = ((CidrTestRunConfiguration)configuration).getTestData();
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
    sourceElement.set(getElement((TEST_OBJECT)scope));
    return true;
  }

  /** Whether the configuration already runs the tests found in the context. */
  @Override
  public @NotNull String getPatternSeparatorInCommandLine() {
    return getTestFramework().getPatternSeparatorInCommandLine();
  }
}
