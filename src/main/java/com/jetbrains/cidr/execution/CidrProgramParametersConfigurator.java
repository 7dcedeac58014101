/*
 * After the base class fills in the common parameters, this adds stdin redirection, elevation and
 * an environment file to CIDR parameters, each only when the run configuration implements the
 * matching option interface. The redirect path is resolved against the working directory already
 * stored on the parameters, so the base call must come first.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.InputRedirectAware;
import com.intellij.execution.configurations.SimpleProgramParameters;
import com.intellij.execution.util.ProgramParametersConfigurator;
import com.intellij.openapi.project.Project;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrProgramParametersConfigurator extends ProgramParametersConfigurator {

  @Override
  public void configureConfiguration(@NotNull SimpleProgramParameters parameters,
                                     @NotNull CommonProgramRunConfigurationParameters configuration) {
    // Must run first because it sets the working directory read below.
    super.configureConfiguration(parameters, configuration);
    // Any other parameter type gets only the base setup.
    if (parameters instanceof CidrProgramParameters) {
      CidrProgramParameters cidrParameters = (CidrProgramParameters)parameters;

      if (configuration instanceof InputRedirectAware.InputRedirectOptions) {
        InputRedirectAware.InputRedirectOptions redirectOptions = (InputRedirectAware.InputRedirectOptions)configuration;
        // The working directory may convert to null, in which case a relative redirect path is
        // left unresolved.
        String redirectInputPath = getRedirectInputPath(redirectOptions, configuration.getProject(),
                                                        CidrProgramParameters.pathToFile(parameters.getWorkingDirectory()));
        cidrParameters.setRedirectInputPath(redirectInputPath);
      }

      if (configuration instanceof ElevationOptions) {
        ElevationOptions elevationOptions = (ElevationOptions)configuration;
        cidrParameters.setElevated(elevationOptions.isElevated());
      }

      if (configuration instanceof EnvironmentFileOptions) {
        cidrParameters.setEnvironmentFile(((EnvironmentFileOptions)configuration).getEnvironmentFile());
      }
    }
  }

  @Nullable
  private String getRedirectInputPath(@NotNull InputRedirectAware.InputRedirectOptions redirectOptions, @NotNull Project project, @Nullable File workDirectory) {
    // Null means no redirection: it is switched off, has no path, or the path cannot become a
    // file.
    if (!redirectOptions.isRedirectInput()) return null;
    String redirectInputPath = redirectOptions.getRedirectInputPath();
    if (redirectInputPath == null) return null;
    // Macros are expanded before the absolute check, since expansion can turn a relative path into
    // an absolute one.
    redirectInputPath = expandPathAndMacros(redirectInputPath, null, project);
    File redirectInputFile = CidrProgramParameters.pathToFile(redirectInputPath);
    if (redirectInputFile == null) return null;
    // relative paths are resolved against the working directory
    if (workDirectory != null && !redirectInputFile.isAbsolute()) {
      // For example, "input.txt" with working directory "/tmp/build" becomes
      // "/tmp/build/input.txt".
      redirectInputFile = new File(workDirectory, redirectInputPath);
    }
    return redirectInputFile.getPath();
  }
}
