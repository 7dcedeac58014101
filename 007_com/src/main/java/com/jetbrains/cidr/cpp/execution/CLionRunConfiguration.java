package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.InputRedirectAware;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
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
