// Stand-in for the host platform's SimpleCoverageAnnotator: line coverage per file from the
// coverage data; the tree walk over project content that a running IDE does is left out.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleCoverageAnnotator extends BaseCoverageAnnotator {
  public SimpleCoverageAnnotator(@NotNull Project project) {
    super(project);
  }

  public interface CoverageAnnotatorRunner {
    void annotateFile(@NotNull String filePath, @NotNull FileCoverageInfo info);
  }

  protected boolean shouldCollectCoverageInsideLibraryDirs() {
    return true;
  }

  /** Counts the lines with data and those of them that were hit. */
  protected @Nullable FileCoverageInfo fileInfoForCoveredFile(@NotNull ClassData classData) {
    Object[] lines = classData.getLines();
    if (lines == null) return null;
    FileCoverageInfo info = new FileCoverageInfo();
    for (Object line : lines) {
      if (line instanceof LineData lineData) {
        info.totalLineCount++;
        if (lineData.getHits() > 0) info.coveredLineCount++;
      }
    }
    return info;
  }

  public @Nullable String getDirCoverageInformationString(@NotNull PsiDirectory directory, @NotNull CoverageSuitesBundle currentSuite,
                                                          @NotNull CoverageDataManager manager) {
    return null;
  }

  protected void annotate(@NotNull VirtualFile contentRoot, @NotNull CoverageSuitesBundle suite, @NotNull CoverageDataManager dataManager,
                          @NotNull ProjectData data, @NotNull Project project, @Nullable CoverageAnnotatorRunner annotator) {
  }

  public static @NotNull String calcPercent(int covered, int total) {
    return total != 0 ? Math.round(100.0 * covered / total) + "%" : "0%";
  }

  protected static @NotNull String normalizeFilePath(@NotNull String filePath) {
    return filePath.replace('\\', '/');
  }

  /** Annotates the project's base directory with the data of the first suite that has any. */
  @Override
  public @Nullable Runnable createRenewRequest(@NotNull CoverageSuitesBundle suite, @NotNull CoverageDataManager dataManager) {
    ProjectData data = null;
    for (CoverageSuite each : suite.getSuites()) {
      data = each.getCoverageData(dataManager);
      if (data != null) break;
    }
    String basePath = getProject().getBasePath();
    if (data == null || basePath == null) return null;
    ProjectData projectData = data;
    return () -> {
      VirtualFile root = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(basePath);
      if (root != null) annotate(root, suite, dataManager, projectData, getProject(), null);
    };
  }
}
