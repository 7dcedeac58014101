package com.jetbrains.cidr.execution.coverage;

import com.jetbrains.cidr.execution.AppCodeInstaller;
import com.jetbrains.cidr.execution.AppCodeRunConfiguration;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.execution.ConfigurationExtensionContext;
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageComposer;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Sets up the coverage run of an Xcode run configuration: the LLVM coverage report covers the
 * product's executable, not the bundle the installer starts.
 */
public final class AppCodeCoverageConfigurator {
  private AppCodeCoverageConfigurator() {
  }

  /**
   * The build settings a coverage run builds with: clang instruments the code and writes the
   * coverage mapping that the LLVM report reads.
   */
  @NotNull
  public static Map<String, String> getCustomParameters() {
    return Map.of("CLANG_ENABLE_CODE_COVERAGE", "YES", "CLANG_COVERAGE_MAPPING", "YES");
  }

  public static void configureCoverage(@NotNull AppCodeRunConfiguration configuration,
                                       @NotNull BuildDestination destination,
                                       @NotNull AppCodeRunConfiguration.ProductAndExecutable productAndExecutable,
                                       @NotNull AppCodeInstaller installer,
                                       @NotNull ConfigurationExtensionContext context) {
    context.putUserData(LLVMCoverageComposer.EXECUTABLES_KEY, List.of(productAndExecutable.executable.getPath()));
  }
}
