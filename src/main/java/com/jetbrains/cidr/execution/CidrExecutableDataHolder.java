package com.jetbrains.cidr.execution;

import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that may run another executable than its target's product.
 */
public interface CidrExecutableDataHolder {
  @Nullable
  ExecutableData getExecutableData();

  void setExecutableData(@Nullable ExecutableData executableData);
}
