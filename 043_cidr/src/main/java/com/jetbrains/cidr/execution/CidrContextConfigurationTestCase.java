/*
 * Base test case that checks run configurations built by producers from a code context. A PSI
 * element is put into a data context with its project, module and location, turned into a
 * ConfigurationContext and passed to a producer, whose found or created settings are returned.
 * Assertion helpers then check reuse of registered settings, validation messages, target names and
 * test-data fields. Some helpers temporarily replace global state, such as the application data
 * provider or forced symbol loading, and reset it in finally blocks so other tests are not
 * affected.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.ConfigurationFromContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerTestTreeView;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.MapDataContext;
import com.intellij.testFramework.TestDataProvider;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestCase;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.lang.OCTestFrameworks;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.util.function.Supplier;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrContextConfigurationTestCase<
  PROJECT_FIXTURE extends CidrProjectFixture,
  EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
  DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>>
  extends CidrTestCase<PROJECT_FIXTURE, EXECUTION_FIXTURE, DEBUGGING_FIXTURE, CidrCodeInsightFixture> {
  /**
   * Assigned in setUpFixtures after the inherited fixtures exist, so it stays null until setup has
   * run.
   */
  protected CidrContextRunConfigurationFixture myFrameworkFixture;

  @Override
  protected void setUpFixtures() throws Exception {
    super.setUpFixtures();
    myFrameworkFixture = new CidrContextRunConfigurationFixture(this);
  }

  @Override
  public @NotNull FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTables() {
    return FileSymbolTablesCache.SymbolsProperties.SymbolsKind.ONLY_USED;
  }

  /**
   * Subclasses choose the producer; assertReusingExistingConfiguration and
   * assertCreatingFromMultipleTestResults build their configurations through this overload.
   */
  public abstract RunnerAndConfigurationSettings createContextConfiguration(PsiElement element);

  @Nullable
  protected RunnerAndConfigurationSettings createContextConfiguration(
    PsiElement element,
    Class<? extends RunConfigurationProducer> runConfigurationProducerClass) {
    MapDataContext dataContext = new MapDataContext();
    ConfigurationContext context = createContext(element, dataContext);

    return createContextConfiguration(context, runConfigurationProducerClass);
  }

  @Nullable
  protected static RunnerAndConfigurationSettings createContextConfiguration(
    @NotNull ConfigurationContext context, Class<? extends RunConfigurationProducer> runConfigurationProducerClass) {
    RunConfigurationProducer producer = RunConfigurationProducer.getInstance(runConfigurationProducerClass);
    // The result is null when the producer cannot handle the context, so callers must handle a
    // null result.
    ConfigurationFromContext fromContext = producer.findOrCreateConfigurationFromContext(context);
    return fromContext == null ? null : fromContext.getConfigurationSettings();
  }

  @NotNull
  protected ConfigurationContext createContext(@NotNull PsiElement element, @NotNull MapDataContext dataContext) {
    // A producer reads the project, the element's module and its location from this context; the
    // module may be null for an element outside any module.
    dataContext.put(CommonDataKeys.PROJECT, getProject());
    dataContext.put(LangDataKeys.MODULE, ModuleUtilCore.findModuleForPsiElement(element));
    dataContext.put(Location.DATA_KEY, PsiLocation.fromPsiElement(element));

    return ConfigurationContext.getFromContext(dataContext);
  }

  public static void assertValidity(CidrRunConfiguration config, @Nullable String expectedError) throws RuntimeConfigurationException {
    try {
      // The check passes if validation succeeds and no error is expected, or if it throws with a
      // message exactly equal to expectedError. For example, with expectedError "X", a thrown
      // message "Y" is rethrown, and succeeding validation fails the test.
      config.checkConfiguration();
      if (expectedError != null) {
        fail("Error expected: " + expectedError);
      }
    }
    catch (RuntimeConfigurationException e) {
      if (expectedError == null || !e.getMessage().equals(expectedError)) throw e;
    }
  }

  public void assertReusingExistingConfiguration(final PsiElement element) {
    RunnerAndConfigurationSettings settings = createContextConfiguration(element);
    // Registering the settings (the false argument) lets the producer find them again; the finally
    // block removes them so later tests see an unchanged run manager.
    RunManagerImpl.getInstanceImpl(getProject()).addConfiguration(settings, false);
    try {
      assertSame(settings, createContextConfiguration(element));
      
      // For a leaf, the search starts from its parent; the first whitespace found there must also
      // map to the same registered settings.
      PsiElement parent = element instanceof LeafElement ? element.getParent() : element;
      assertSame(settings, createContextConfiguration(PsiTreeUtil.findChildOfType(parent, PsiWhiteSpace.class)));
    }
    finally {
      RunManagerImpl.getInstanceImpl(getProject()).removeConfiguration(settings);
    }
  }
  
  public void assertCreatingFromMultipleTestResults(String pattern, PsiElement psiElement, SMTestLocator locator, String... paths) {
    try {
      // Swaps in a data provider whose test tree view reports one selection per entry in paths.
      // Each TreePath holds only its index, and getSelectedTest maps index i to a proxy named
      // "test" + i with url paths[i] and the given locator. For example, paths {"a", "b"} yields
      // proxies test0 at "a" and test1 at "b".
      getTestApplication().setDataProvider(new TestDataProvider(getProject()) {
        @Override
        public Object getData(@NotNull @NonNls String dataId) {
          if (SMTRunnerTestTreeView.SM_TEST_RUNNER_VIEW.is(dataId)) {
            return new SMTRunnerTestTreeView() {
              @Override
              @Nullable
              public TreePath[] getSelectionPaths() {
                TreePath[] res = new TreePath[paths.length];
                for (int i = 0; i < res.length; i++){
                  res[i] = new TreePath(i);
                }
                return res;
              }

              @Override
              @Nullable
              public SMTestProxy getSelectedTest(@NotNull TreePath selectionPath) {
                final Integer i = (Integer) selectionPath.getLastPathComponent();
                SMTestProxy test = new SMTestProxy("test" + i, false, paths[i]);
                test.setLocator(locator);
                return test;
              }
            };
          }
          return super.getData(dataId);
        }
      });

      // The producer must merge the selected results into one PATTERN-mode configuration whose
      // pattern equals the expected one; a null result from createContextConfiguration throws here
      // instead of failing an assertion.
      CidrTestRunConfiguration config = ((CidrTestRunConfiguration) createContextConfiguration(psiElement).getConfiguration());
      assertEquals(CidrTestRunConfigurationData.Mode.PATTERN, config.getTestData().getTestMode());
      assertEquals(pattern, config.getTestData().getTestPattern());
    }
    finally {
      // Installing a plain provider for the project keeps the fake tree view from reaching later
      // tests.
      getTestApplication().setDataProvider(new TestDataProvider(getProject()));
    }
  }

  protected static void assertTargetForRunConfiguration(@NotNull CidrRunConfiguration configuration, @Nullable String expectedTargetName) {
    BuildTargetAndConfigurationData buildConfig = configuration.getTargetAndConfigurationData();
    assertNotNull(buildConfig);
    // The expected name may be null, but the target object itself must be present or this line
    // throws.
    assertEquals(expectedTargetName, buildConfig.target.targetName);
  }

  protected static boolean isCanceledWhileProcessed(
    boolean onEDT, boolean areSymbolsLoaded, @NotNull Computable<Void> computable) {
    // Saves the current forced flag so the finally block can put it back even if the computable
    // throws.
    Boolean symbolsLoadedInTests = FileSymbolTablesCache.getForceSymbolsLoadedInTests();

    final ProgressIndicator progress = new EmptyProgressIndicator();
    try {
      FileSymbolTablesCache.forceSymbolsLoadedInTests(areSymbolsLoaded);
      // The computable runs under its own progress indicator; onEDT chooses cached fast values
      // over real slow ones, and the method reports whether that indicator ended up cancelled.
      Supplier<Void> producer = () -> ProgressManager.getInstance().runProcess(computable, progress);
      if (onEDT) {
        OCTestFrameworks.executeWithCachedValuesFast(producer);
      }
      else {
        OCTestFrameworks.executeWithRealValuesSlow(producer);
      }
    }
    finally {
      FileSymbolTablesCache.forceSymbolsLoadedInTests(symbolsLoadedInTests);
    }

    return progress.isCanceled();
  }

  public static void checkConfig(
    @NotNull CidrTestRunConfiguration config,
    @Nullable String expectedPattern, @Nullable String expectedSuite, @Nullable String expectedTest,
    @NotNull CidrTestRunConfigurationData.Mode expectedMode, @NotNull String expectedConfName) {
    // Each field is compared exactly, nulls included, so a null expectedSuite requires the
    // configuration's suite to be unset.
    assertEquals(expectedPattern, config.getTestData().getTestPattern());
    assertEquals(expectedSuite, config.getTestData().getTestSuite());
    assertEquals(expectedTest, config.getTestData().getTestName());
    assertEquals(expectedMode, config.getTestData().getTestMode());
    assertEquals(expectedConfName, config.getName());
  }

  public @NotNull PROJECT_FIXTURE getProjectFixture() {
    // The cast is unchecked; it returns the inherited project fixture typed as this test's
    // PROJECT_FIXTURE.
    return (PROJECT_FIXTURE)myProjectFixture;
  }
}
