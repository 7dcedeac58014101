// Stand-in for the host platform's CoverageRunner: reads one tool's coverage data, registered under
// com.intellij.coverageRunner.
package com.intellij.coverage;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public abstract class CoverageRunner {
  public static final ExtensionPointName<CoverageRunner> EP_NAME = ExtensionPointName.create("com.intellij.coverageRunner");

  public abstract @NotNull String getPresentableName();

  public abstract @NotNull String getId();

  public abstract @NotNull String getDataFileExtension();

  public abstract boolean acceptsCoverageEngine(@NotNull CoverageEngine engine);

  /** Runners that read their data in one step override this; the others override the form without a reporter. */
  public @NotNull CoverageLoadingResult loadCoverageData(@NotNull File sessionDataFile, @Nullable CoverageSuite baseCoverageSuite,
                                                         @NotNull CoverageLoadErrorReporter reporter) {
    ProjectData data = loadCoverageData(sessionDataFile, baseCoverageSuite);
    return data != null ? new SuccessCoverageLoadingResult(data) : new FailedCoverageLoadingResult("No coverage data in " + sessionDataFile);
  }

  /** The data of the session file; null when there is none. Warnings are dropped. */
  public @Nullable ProjectData loadCoverageData(@NotNull File sessionDataFile, @Nullable CoverageSuite baseCoverageSuite) {
    return loadCoverageData(sessionDataFile, baseCoverageSuite, (message, e) -> { }).getProjectData();
  }

  public static @Nullable CoverageRunner getInstanceById(@NotNull String id) {
    for (CoverageRunner runner : EP_NAME.getExtensionList()) {
      if (runner.getId().equals(id)) return runner;
    }
    return null;
  }

  /** The registered runner of the class. */
  public static <T extends CoverageRunner> @NotNull T getInstance(@NotNull Class<T> runnerClass) {
    for (CoverageRunner runner : EP_NAME.getExtensionList()) {
      if (runnerClass.isInstance(runner)) return runnerClass.cast(runner);
    }
    throw new IllegalStateException("No coverage runner " + runnerClass.getName() + " is registered");
  }
}
