package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Supplies the debugger of a run instead of the toolchain's one, for the runs it is available for.
 */
public interface CidrCustomDebuggerProvider {
  ExtensionPointName<CidrCustomDebuggerProvider> EP_NAME = ExtensionPointName.create("cidr.debugger.customDebuggerProvider");

  /**
   * Whether this provider's debuggers are used for the run of {@code environment}.
   */
  default boolean isAvailable(@NotNull ExecutionEnvironment environment) {
    return true;
  }

  @NotNull List<DebuggerDriverConfiguration> getDebuggerConfigurations();

  /**
   * The first registered provider available for the run; null when the toolchain's debugger is used.
   */
  static @Nullable CidrCustomDebuggerProvider getInstance(@NotNull ExecutionEnvironment environment) {
    for (CidrCustomDebuggerProvider provider : EP_NAME.getExtensionList()) {
      if (provider.isAvailable(environment)) return provider;
    }
    return null;
  }
}
