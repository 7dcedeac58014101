package com.jetbrains.cidr.cpp.execution.gdbserver;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * A CMake target started under gdbserver and debugged through it; the remote-host kind extends it.
 */
public abstract class GdbServerRunConfiguration extends CMakeAppRunConfiguration {
  protected GdbServerRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }
}
