package com.jetbrains.cidr.execution;

import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that knows which testing framework it runs.
 */
public interface CidrRunConfigurationWithFrameworkInfo {
  @Nullable
  String getFrameworkId();
}
