// Stand-in for the host platform's CoverageSuitesBundle: the suites shown together.
package com.intellij.coverage;

import org.jetbrains.annotations.NotNull;

public class CoverageSuitesBundle {
  private final CoverageSuite[] suites;
  private boolean trackTestFolders;

  public CoverageSuitesBundle(@NotNull CoverageSuite suite) {
    this(new CoverageSuite[]{suite});
  }

  public CoverageSuitesBundle(CoverageSuite @NotNull [] suites) {
    this.suites = suites;
  }

  public CoverageSuite @NotNull [] getSuites() {
    return suites;
  }

  public @NotNull CoverageEngine getCoverageEngine() {
    return suites[0].getCoverageEngine();
  }

  /**
   * A plain stored flag here; the host's bundle derives it from its suites' own settings.
   */
  public boolean isTrackTestFolders() {
    return trackTestFolders;
  }

  public void setTrackTestFolders(boolean trackTestFolders) {
    this.trackTestFolders = trackTestFolders;
  }

  public @NotNull CoverageAnnotator getAnnotator(@NotNull com.intellij.openapi.project.Project project) {
    return getCoverageEngine().getCoverageAnnotator(project);
  }
}
