// Stand-in for the host platform's BaseCoverageSuite: keeps what the suite is given and loads its
// data through its runner.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public abstract class BaseCoverageSuite implements CoverageSuite {
  private String name;
  private Project project;
  private CoverageRunner runner;
  private CoverageFileProvider fileProvider;
  private long timestamp;
  private ProjectData data;
  private RunConfigurationBase<?> configuration;

  public BaseCoverageSuite() {
  }

  public BaseCoverageSuite(String name, @Nullable Project project, @Nullable CoverageRunner runner,
                           @Nullable CoverageFileProvider fileProvider, long timestamp) {
    this.name = name;
    this.project = project;
    this.runner = runner;
    this.fileProvider = fileProvider;
    this.timestamp = timestamp;
  }

  @Override
  public @NotNull String getPresentableName() {
    return name == null ? "" : name;
  }

  public long getLastCoverageTimeStamp() {
    return timestamp;
  }

  public @Nullable CoverageFileProvider getCoverageDataFileProvider() {
    return fileProvider;
  }

  public @Nullable String getCoverageDataFileName() {
    return fileProvider == null ? null : fileProvider.getCoverageDataFilePath();
  }

  @Override
  public @Nullable CoverageRunner getRunner() {
    return runner;
  }

  @Override
  public Project getProject() {
    return project;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public @Nullable RunConfigurationBase<?> getConfiguration() {
    return configuration;
  }

  public void setConfiguration(@Nullable RunConfigurationBase<?> configuration) {
    this.configuration = configuration;
  }

  /** The data set on the suite, else the data its runner loads from the suite's data file. */
  @Override
  public @Nullable ProjectData getCoverageData(@Nullable CoverageDataManager coverageDataManager) {
    // The argument is ignored, and the loaded data is held strongly here, whereas the platform
    // keeps it in a soft reference that may be cleared and reloaded.
    if (data == null) data = loadProjectInfo();
    return data;
  }

  @Override
  public void setCoverageData(@Nullable ProjectData projectData) {
    data = projectData;
  }

  protected @Nullable ProjectData loadProjectInfo() {
    String path = getCoverageDataFileName();
    if (runner == null || path == null) return null;
    CoverageLoadingResult result = runner.loadCoverageData(new File(path), this, new CoverageLoadErrorReporter() {
      @Override
      public void reportWarning(@NotNull String message, @Nullable Throwable e) {
      }
    });
    return result instanceof SuccessCoverageLoadingResult success ? success.getProjectData() : null;
  }
}
