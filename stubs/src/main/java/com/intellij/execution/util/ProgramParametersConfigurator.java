// Stand-in for the host platform's ProgramParametersConfigurator: copies a run configuration's program settings into
// the parameters of the program to start, expanding $PROJECT_DIR$ (other path macros are not known here).
package com.intellij.execution.util;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.configurations.SimpleProgramParameters;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgramParametersConfigurator {
  /** The parameters of the string, split as a shell would; no macros are known here, so none are expanded. */
  public static @NotNull java.util.List<String> expandMacrosAndParseParameters(@NotNull String parametersString) {
    return com.intellij.util.execution.ParametersListUtil.parse(parametersString);
  }

  public void configureConfiguration(@NotNull SimpleProgramParameters parameters,
                                     @NotNull CommonProgramRunConfigurationParameters configuration) {
    Project project = configuration.getProject();
    String arguments = configuration.getProgramParameters();
    // as a command line: quotes group words and are removed
    if (arguments != null) parameters.getProgramParametersList().addAll(expandMacrosAndParseParameters(arguments));
    String workingDirectory = configuration.getWorkingDirectory();
    parameters.setWorkingDirectory(workingDirectory == null || workingDirectory.isBlank() ? getDefaultWorkingDir(project) : expandPathAndMacros(workingDirectory, null, project));
    parameters.setEnv(configuration.getEnvs());
    parameters.setPassParentEnvs(configuration.isPassParentEnvs());
  }

  public @Nullable String expandPathAndMacros(@Nullable String path, @Nullable Module module, @Nullable Project project) {
    if (path == null || project == null) return path;
    return expandPath(path, module, project);
  }

  /** Expands the path macros of a path; configurators that know more macros override this. */
  protected String expandPath(@Nullable String path, @Nullable Module module, @NotNull Project project) {
    if (path == null || project.getBasePath() == null) return path;
    return path.replace("$PROJECT_DIR$", project.getBasePath());
  }

  /** The working directory of a configuration that names none; the project's base directory. */
  protected @Nullable String getDefaultWorkingDir(@NotNull Project project) {
    return project.getBasePath();
  }
}
