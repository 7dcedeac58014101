// Stand-in for the host platform's CoverageEnabledConfiguration: the coverage options and current
// suite of one run configuration, kept in its user data.
package com.intellij.execution.configurations.coverage;

import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CoverageEnabledConfiguration {
  private static final Key<CoverageEnabledConfiguration> COVERAGE_KEY = Key.create("com.intellij.coverage");

  private final RunConfigurationBase<?> configuration;
  private CoverageRunner coverageRunner;
  private CoverageSuite currentCoverageSuite;
  private String coverageFilePath;

  protected CoverageEnabledConfiguration(@NotNull RunConfigurationBase<?> configuration, @Nullable CoverageRunner coverageRunner) {
    this.configuration = configuration;
    this.coverageRunner = coverageRunner;
  }

  /** The configuration's coverage options, created by the first coverage engine applicable to it. */
  public static @NotNull CoverageEnabledConfiguration getOrCreate(@NotNull RunConfigurationBase<?> configuration) {
    CoverageEnabledConfiguration result = configuration.getUserData(COVERAGE_KEY);
    if (result == null) {
      for (CoverageEngine engine : CoverageEngine.EP_NAME.getExtensionList()) {
        if (engine.isApplicableTo(configuration)) {
          result = engine.createCoverageEnabledConfiguration(configuration);
          break;
        }
      }
      if (result == null) throw new IllegalStateException("No coverage engine applies to " + configuration.getName());
      configuration.putUserData(COVERAGE_KEY, result);
    }
    return result;
  }

  public @NotNull RunConfigurationBase<?> getConfiguration() {
    return configuration;
  }

  public @Nullable CoverageRunner getCoverageRunner() {
    return coverageRunner;
  }

  public void setCoverageRunner(@Nullable CoverageRunner coverageRunner) {
    this.coverageRunner = coverageRunner;
  }

  public @Nullable CoverageSuite getCurrentCoverageSuite() {
    return currentCoverageSuite;
  }

  public void setCurrentCoverageSuite(@Nullable CoverageSuite currentCoverageSuite) {
    this.currentCoverageSuite = currentCoverageSuite;
  }

  /** Where the run's coverage data lies: set, else made by [createCoverageFile] on first use. */
  public @Nullable String getCoverageFilePath() {
    if (coverageFilePath == null) coverageFilePath = createCoverageFile();
    return coverageFilePath;
  }

  /** A data file of the configuration's own in the IDE's system folder. */
  protected @Nullable String createCoverageFile() {
    if (coverageRunner == null) return null;
    return com.intellij.openapi.application.PathManager.getSystemPath() + "/coverage/" + configuration.getName() + "." + coverageRunner.getDataFileExtension();
  }

  public void setCoverageFilePath(@Nullable String coverageFilePath) {
    this.coverageFilePath = coverageFilePath;
  }
}
