/*
 * Resolves and runs ctest for a CTest run configuration and turns its console output into a test
 * tree. createState builds a launcher that asks findBuildConfiguration for the CMake
 * configuration, then takes the ctest executable and its environment from it and uses its
 * generation directory as the working directory. The command-line state then appends ctest's
 * test-list parameters, built from the current test scope's pattern. On the output side, the
 * console properties' converter matches each ctest result line and replays it as a started and a
 * finished test event. No state is cached between calls, so the CMake configuration is looked up
 * afresh each time.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.ServiceMessageBuilder;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.cpp.cmake.CMakeToolExecutableMacro;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration;
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.execution.CidrCommandLineState;
import com.jetbrains.cidr.execution.testing.CidrRerunFailedTestsAction;
import com.jetbrains.cidr.execution.testing.CidrTestCommandLineState;
import com.jetbrains.cidr.execution.testing.CidrTestEventProcessor;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.CidrTestScope;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tests of a CTest configuration: ctest runs them, all or those the pattern names, in the
 * generation directory of the CMake profile of the execution target; its result lines make the
 * test tree.
 */
public class CidrCTestRunConfigurationData extends CidrTestRunConfigurationData<CidrTestRunConfiguration> {
  /** A result line of ctest, e.g. "2/2 Test #2: fails .......***Failed    0.01 sec". */
  private static final Pattern RESULT = Pattern.compile("\\s*\\d+/\\d+ Test\\s+#\\d+: (.+?) \\.+\\s*(?:\\*\\*\\*)?(.+?)\\s+([\\d.]+) sec\\s*");

  public CidrCTestRunConfigurationData(@NotNull CidrTestRunConfiguration configuration) {
    super(configuration);
  }

  /** The CMake configuration ctest runs the tests of: a model target's one in the profile of the execution target. */
  public static @Nullable CMakeConfiguration findBuildConfiguration(@NotNull Project project, @NotNull ExecutionTarget target) {
    // Model targets are tried in workspace order, and the first one with a configuration named
    // after the target's display name wins; e.g. for a target shown as "Debug", the first model
    // target that has a "Debug" configuration supplies it.
    for (CMakeTarget each : CMakeWorkspace.getInstance(project).getModelTargets()) {
      CMakeConfiguration configuration = each.findConfiguration(target.getDisplayName());
      if (configuration != null) return configuration;
    }
    // Null when no model target has such a configuration; createState turns that into an
    // ExecutionException or a null working directory.
    return null;
  }

  @Override
  public SMTRunnerConsoleProperties createTestConsoleProperties(@NotNull Executor executor, @NotNull ExecutionTarget target) {
    return new SMTRunnerConsoleProperties(myConfiguration, "CTest", executor) {
      @Override
      public @NotNull OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName,
                                                                                   @NotNull ExecutionConsole console) {
        return new OutputToGeneralTestEventsConverter(testFrameworkName, this) {
          // Each converter, so each console, gets its own event processor, which the result lines
          // below feed one after another.
          private final CidrTestEventProcessor myEvents = new CidrTestEventProcessor("ctest");

          @Override
          protected boolean processServiceMessages(@Nullable String text, @Nullable Key<?> outputType, @Nullable ServiceMessageVisitor visitor)
            throws Exception {
            // Null text and lines that aren't ctest result lines go to the default service-message
            // handling unchanged.
            Matcher result = text == null ? null : RESULT.matcher(text);
            if (result == null || !result.matches()) return super.processServiceMessages(text, outputType, visitor);
            // For "2/2 Test #2: fails .......***Failed    0.01 sec" the lazy groups give name
            // "fails", status "Failed" and seconds "0.01"; the dot run and the optional asterisks
            // are skipped between them.
            String name = result.group(1);
            // Seconds become rounded milliseconds: 0.01 gives 10, 0.0004 gives 0.
            long durationInMs = Math.round(Double.parseDouble(result.group(3)) * 1000);
            // The name is passed as both arguments, and the started events come first so the
            // finished ones follow them.
            List<ServiceMessageBuilder> messages = new ArrayList<>(myEvents.testStarted(name, name));
            // Only the exact status "Passed" counts as success; "Failed", or any other status
            // word, reports the test as failed.
            messages.addAll(myEvents.testFinished(name, String.valueOf(durationInMs), "Passed".equals(result.group(2))));
            for (ServiceMessageBuilder message : messages) {
              // Each generated message is parsed by the superclass as if ctest had printed it,
              // which builds the tree; the raw result line is not passed on.
              super.processServiceMessages(message.toString(), outputType, visitor);
            }
            // True reports the line as handled.
            return true;
          }
        };
      }
    };
  }

  @Override
  public CidrCommandLineState createState(@NotNull ExecutionEnvironment env, @NotNull Executor executor, @Nullable CidrTestScope failedTests) {
    Project project = myConfiguration.getProject();
    // createState requires the configuration to be a CMakeTestRunConfiguration, since the launcher
    // is built for that type.
    CMakeTestRunConfiguration configuration = (CMakeTestRunConfiguration)myConfiguration;
    CMakeTestRunConfiguration.TestLauncher launcher = new CMakeTestRunConfiguration.TestLauncher(env, configuration) {
      @Override
      public @NotNull Pair<File, CPPEnvironment> getRunFileAndEnvironment() throws ExecutionException {
        // Looked up from the project's currently active execution target each time the launcher
        // resolves its run file.
        CMakeConfiguration buildConfiguration = findBuildConfiguration(project, ExecutionTargetManager.getActiveTarget(project));
        CMakeExecutableTool ctest = buildConfiguration == null ? null
          : CMakeToolExecutableMacro.getCMakeExecutableTool(buildConfiguration, project, CMakeExecutableTool.ToolKind.CTEST);
        // A missing CMake configuration and a missing ctest tool both fail with the same message.
        if (ctest == null) throw new ExecutionException(CidrCTestBundle.message("ctest.error.ctest.execution"));
        // The process started is ctest itself, with the tool's environment, not a test binary.
        return new Pair<>(ctest.getExecutable(), ctest.getEnv());
      }

      @Override
      protected @Nullable String getDefaultWorkingDir(@NotNull Path runPath) {
        CMakeConfiguration buildConfiguration = findBuildConfiguration(project, ExecutionTargetManager.getActiveTarget(project));
        // The tests run in the CMake generation directory; with no configuration found there is no
        // default working directory.
        return buildConfiguration == null ? null : buildConfiguration.getConfigurationGenerationDir().getPath();
      }
    };
    // When no failed-tests scope is given, the supplied empty scope is used, so its pattern is
    // empty.
    return new CidrTestCommandLineState<>(myConfiguration, launcher, env, executor, failedTests, () -> CidrTestScope.createEmptyTestScope(",")) {
      @Override
      public void prepareCommandLine(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
        // This uses the environment's execution target, while the launcher above uses the
        // project's active one.
        CMakeConfiguration buildConfiguration = findBuildConfiguration(project, getExecutionTarget());
        if (buildConfiguration == null) throw new ExecutionException(CidrCTestBundle.message("ctest.error.ctest.execution"));
        String pattern = testScope().getAsPattern();
        // An empty pattern is passed as null, so the test-list parameters select every test rather
        // than matching an empty pattern.
        commandLine.addParameters(CidrCTestCommandLineState.getTestListParams(pattern.isEmpty() ? null : pattern, buildConfiguration));
      }

      @Override
      protected @NotNull CidrRerunFailedTestsAction doCreateRerunFailedTestsAction(@NotNull SMTRunnerConsoleView consoleView) {
        return new CidrRerunFailedTestsAction(consoleView, this) {};
      }

      @Override
      protected @NotNull CidrTestScopeElement createTestScopeElement(@Nullable String testClass, @Nullable String testMethod) {
        // Scope elements are built from the suite and test names with CTestUtil.GENERATOR.
        return CidrTestScopeElementImpl.createTestScopeElementForSuiteAndTest(testClass, testMethod, CTestUtil.GENERATOR);
      }
    };
  }
}
