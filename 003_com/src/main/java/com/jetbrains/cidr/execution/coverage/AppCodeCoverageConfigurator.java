package com.jetbrains.cidr.execution.coverage;

import com.jetbrains.cidr.execution.AppCodeInstaller;
import com.jetbrains.cidr.execution.AppCodeRunConfiguration;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.execution.ConfigurationExtensionContext;
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageComposer;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Sets up the coverage run of an Xcode run configuration: the LLVM coverage report covers the
 * product's executable, not the bundle the installer starts.
 */
public final class AppCodeCoverageConfigurator {
  private AppCodeCoverageConfigurator() {
  }

  public static void configureCoverage(@NotNull AppCodeRunConfiguration configuration,
                                       @NotNull BuildDestination destination,
                                       @NotNull AppCodeRunConfiguration.ProductAndExecutable productAndExecutable,
                                       @NotNull AppCodeInstaller installer,
                                       @NotNull ConfigurationExtensionContext context) {
    context.putUserData(LLVMCoverageComposer.EXECUTABLES_KEY, List.of(productAndExecutable.executable.getPath()));
  }
}
