package com.jetbrains.cidr.system;

import org.jetbrains.annotations.NotNull;

/**
 * Receives what a command that printed an environment wrote besides it (its error output).
 */
@FunctionalInterface
public interface EnvironmentOutputProcessor {
  void processOutput(@NotNull String output);
}
