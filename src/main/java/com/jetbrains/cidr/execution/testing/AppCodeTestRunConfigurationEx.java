/*
 * Builds the launcher for AppCode test runs by specialising the standard AppCode launcher in two
 * places. Its installer's command line is first set up by the usual Objective-C configurator and
 * then handed to the running test state for test-specific arguments. Its console output goes
 * through a test console builder that receives the same state. Both steps cast the command line
 * state to CidrTestCommandLineState, so launching needs a state of that type or a
 * ClassCastException follows. The class returns no refactoring listener, so renames and moves do
 * not update it.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.AppCodeInstaller;
import com.jetbrains.cidr.execution.AppCodeLauncher;
import com.jetbrains.cidr.execution.AppCodeRunConfiguration;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.execution.CidrCommandLineConfigurator;
import com.jetbrains.cidr.execution.CidrLauncher;
import com.jetbrains.cidr.execution.CidrProgramParameters;
import com.jetbrains.cidr.execution.ConfigurationExtensionContext;
import com.jetbrains.cidr.execution.OCCommandLineConfigurator;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class AppCodeTestRunConfigurationEx extends AppCodeTestRunConfiguration {
  public AppCodeTestRunConfigurationEx(@NotNull Project project,
                                       @NotNull ConfigurationFactory configurationFactory,
                                       @NotNull String name,
                                       @NotNull Function<CidrTestRunConfiguration, CidrTestRunConfigurationData> data) {
    super(project, configurationFactory, name, data);
  }

  @NotNull
  @Override
  public CidrLauncher createLauncher(@NotNull ExecutionEnvironment environment) {
    return new AppCodeLauncher(this) {
      @Override
      protected AppCodeInstaller getInstaller(@NotNull CommandLineState state,
                                              @NotNull BuildConfiguration buildConfiguration,
                                              @NotNull AppCodeRunConfiguration.ProductAndExecutable productAndExecutable,
                                              @NotNull CidrProgramParameters params,
                                              boolean runWithArch,
                                              @NotNull ConfigurationExtensionContext ctx) {
        // The installer is tied to the outer configuration rather than the anonymous launcher and
        // takes its environment from the state being launched.
        return new AppCodeInstaller(AppCodeTestRunConfigurationEx.this, state.getEnvironment(),
                                    buildConfiguration, productAndExecutable.product, productAndExecutable.executable,
                                    runWithArch, params, ctx) {
          @NotNull
          @Override
          protected CidrCommandLineConfigurator createCommandLineBuilder() {
            // Platform, run architecture and build path all come from the build configuration
            // chosen for this launch, so the command line follows the selected destination.
            return new OCCommandLineConfigurator(getProject(),
                                                 myAppParameters,
                                                 myBuildConfiguration.getPlatform(),
                                                 myBuildConfiguration.getRunArchitecture(),
                                                 myBuildConfiguration.getConfigurationBuildPath(),
                                                 isRunWithArch()) {
              @Override
              public void configParams(@NotNull GeneralCommandLine cl) throws ExecutionException {
                // The base parameters are set first, so the test state adds its own arguments to a
                // command line that is already configured and can override them.
                super.configParams(cl);
                ((CidrTestCommandLineState)state).prepareCommandLine(cl);
              }
            };
          }
        };
      }

      @Override
      protected TextConsoleBuilder createConsoleBuilder(@NotNull CommandLineState state,
                                                        @NotNull Project project,
                                                        @NotNull Set<File> binariesForStackTraces,
                                                        @NotNull BuildDestination destination) {
        // The test console gets the binaries used to resolve stack traces and the build
        // destination, together with the test state that supplies the results.
        return new OCTestConsoleBuilder(project, (CidrTestCommandLineState)state, binariesForStackTraces, destination);
      }
    };
  }

  @Nullable
  public RefactoringElementListener getRefactoringElementListener(PsiElement element) {
    // Returning null tells the platform this configuration does not react to refactorings of any
    // element.
    return null;
  }
}
