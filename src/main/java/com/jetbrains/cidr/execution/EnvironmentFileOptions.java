package com.jetbrains.cidr.execution;

import org.jetbrains.annotations.Nullable;

/**
 * Run configuration settings that name a file of environment variables to load before the program starts.
 */
public interface EnvironmentFileOptions {
  @Nullable
  String getEnvironmentFile();

  void setEnvironmentFile(@Nullable String environmentFile);
}
