package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.InputRedirectAware;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.CidrExecutionBundle;
import com.jetbrains.cidr.execution.BuildConfigurationProblems;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.ExecutableData;
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run configuration of a C/C++ project: builds a target of the project's build system and runs it.
 */
public abstract class CLionRunConfiguration<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>>
  extends OCRunConfiguration<BC, TARGET> implements InputRedirectAware.InputRedirectOptions {
  protected CLionRunConfiguration(@NotNull Project project, String name) {
    super(project, name);
  }

  protected CLionRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Nullable private ExecutableData myExecutableData;
  private boolean myRedirectInput;
  @Nullable private String myRedirectInputPath;

  /** The helper that finds the configuration's targets and build configurations in the project's build system; none unless the configuration has one. */
  public @Nullable CidrBuildConfigurationHelper<BC, TARGET> getHelper() {
    return null;
  }

  /**
   * The build configuration of the chosen target, found through the helper; null, with the problem
   * added, when the target or its configuration is not found, or when an executable is asked for
   * and none is chosen.
   */
  public @Nullable BC getBuildConfiguration(@NotNull BuildConfigurationProblems problems, boolean checkExecutable) {
    CidrBuildConfigurationHelper<BC, TARGET> helper = getHelper();
    BuildTargetAndConfigurationData data = getTargetAndConfigurationData();
    if (helper == null || !BuildTargetAndConfigurationData.checkData(helper, data, problems)) return null;
    TARGET target = helper.findTarget(data.target);
    BC configuration = target == null ? null : helper.findConfiguration(target, data.configurationName);
    String missing = target == null ? helper.getTargetTitle()
                     : configuration == null ? helper.getConfigurationTitle()
                     : checkExecutable && getExecutableData() == null ? CidrExecutionBundle.message("run.configuration.executable") : null;
    if (missing == null) return configuration;
    problems.problems.add(CidrExecutionBundle.message("build.configuration.parameterNotSelected", missing));
    return null;
  }

  /** The executable to run instead of the target's own, null for the target's. */
  public @Nullable ExecutableData getExecutableData() {
    return myExecutableData;
  }

  public void setExecutableData(@Nullable ExecutableData executableData) {
    myExecutableData = executableData;
  }

  @Override
  public boolean isRedirectInput() {
    return myRedirectInput;
  }

  @Override
  public void setRedirectInput(boolean value) {
    myRedirectInput = value;
  }

  @Override
  public @Nullable String getRedirectInputPath() {
    return myRedirectInputPath;
  }

  @Override
  public void setRedirectInputPath(@Nullable String value) {
    myRedirectInputPath = value;
  }
}
