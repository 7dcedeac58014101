/*
 * Declares a run configuration base for C-family sources, which only passes the project, optional
 * configuration factory and name up to CidrRunConfiguration.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * A run configuration of C-family sources.
 */
public abstract class OCRunConfiguration<BC, TARGET> extends CidrRunConfiguration<BC, TARGET> {
  protected OCRunConfiguration(@NotNull Project project, String name) {
    super(project, name);
  }

  protected OCRunConfiguration(@NotNull Project project, @NotNull com.intellij.execution.configurations.ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }
}
