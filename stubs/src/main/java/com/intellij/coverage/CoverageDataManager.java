// Stand-in for the host platform's CoverageDataManager: the project's chosen coverage suites.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Service(Service.Level.PROJECT)
public final class CoverageDataManager {
  private final Project project;
  private final List<CoverageSuitesBundle> activeSuites = new ArrayList<>();
  private boolean subCoverageActive;

  public CoverageDataManager(@NotNull Project project) {
    this.project = project;
  }

  public static CoverageDataManager getInstance(@NotNull Project project) {
    return project.getService(CoverageDataManager.class);
  }

  public synchronized @NotNull Collection<CoverageSuitesBundle> getActiveSuites() {
    return new ArrayList<>(activeSuites);
  }

  /**
   * Always false here, since nothing sets the flag; the platform reports whether per-test coverage
   * is being shown.
   */
  public boolean isSubCoverageActive() {
    return subCoverageActive;
  }

  /** Runs the computation under read access; null once the project is closed. */
  public <T> @Nullable T doInReadActionIfProjectOpen(@NotNull Computable<T> computation) {
    if (project.isDisposed()) return null;
    return ApplicationManager.getApplication().runReadAction(computation);
  }

  /** A new suite of the configuration's run, made by the engine that applies to it, with the data at its coverage file path. */
  public @Nullable CoverageSuite addCoverageSuite(@NotNull com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration config) {
    RunConfigurationBase<?> configuration = config.getConfiguration();
    CoverageEngine engine = CoverageEngine.EP_NAME.findFirstSafe(it -> it.isApplicableTo(configuration));
    CoverageRunner runner = config.getCoverageRunner();
    if (engine == null || runner == null) return null;
    String path = config.getCoverageFilePath();
    CoverageFileProvider fileProvider = new CoverageFileProvider() {
      @Override
      public @Nullable String getCoverageDataFilePath() {
        return path;
      }

      @Override
      public boolean ensureFileExists() {
        return path != null && new java.io.File(path).exists();
      }

      @Override
      public boolean isValid() {
        return ensureFileExists();
      }
    };
    // The new suite is kept in no list here, unlike the platform's manager, which registers it
    // among the project's suites.
    CoverageSuite suite = engine.createCoverageSuite(configuration.getName(), project, runner, fileProvider, System.currentTimeMillis(), config);
    if (suite instanceof BaseCoverageSuite baseSuite) baseSuite.setConfiguration(configuration);
    return suite;
  }

  /** Chooses the configuration's current suite, when it has one, as the shown coverage. */
  public void processGatheredCoverage(@NotNull RunConfigurationBase<?> configuration, @Nullable RunnerSettings runnerSettings) {
    CoverageSuite suite = CoverageEnabledConfiguration.getOrCreate(configuration).getCurrentCoverageSuite();
    if (suite != null) chooseSuitesBundle(new CoverageSuitesBundle(suite));
  }

  /**
   * Holds one bundle at most and tells only the engine's annotator, whereas the platform also
   * notifies its suite listeners.
   */
  public synchronized void chooseSuitesBundle(@Nullable CoverageSuitesBundle bundle) {
    activeSuites.clear();
    if (bundle != null) {
      activeSuites.add(bundle);
      bundle.getCoverageEngine().getCoverageAnnotator(project).onSuiteChosen(bundle);
    }
  }

  /** The suites shown now; null when none is chosen. */
  public synchronized @Nullable CoverageSuitesBundle getCurrentSuitesBundle() {
    return activeSuites.isEmpty() ? null : activeSuites.get(0);
  }
}
