package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * A run configuration that builds a target in a build configuration and runs it.
 */
public abstract class CidrRunConfiguration<BC, TARGET> extends RunConfigurationBase<Object> {
  protected CidrRunConfiguration(@NotNull Project project, String name) {
    super(project, name);
  }
}
