package com.jetbrains.cidr.cpp.execution;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * A run configuration of a C/C++ project: builds a target of the project's build system and runs it.
 */
public abstract class CLionRunConfiguration<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>>
  extends OCRunConfiguration<BC, TARGET> {
  protected CLionRunConfiguration(@NotNull Project project, String name) {
    super(project, name);
  }
}
