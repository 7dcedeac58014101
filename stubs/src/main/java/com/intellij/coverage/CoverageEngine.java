// Stand-in for the host platform's CoverageEngine: a language's coverage support, registered under
// com.intellij.coverageEngine.
package com.intellij.coverage;

import com.intellij.coverage.view.CoverageViewExtension;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Set;

public abstract class CoverageEngine {
  public static final ExtensionPointName<CoverageEngine> EP_NAME = ExtensionPointName.create("com.intellij.coverageEngine");

  public abstract boolean isApplicableTo(@NotNull RunConfigurationBase<?> conf);

  public abstract @NotNull CoverageEnabledConfiguration createCoverageEnabledConfiguration(@NotNull RunConfigurationBase<?> conf);

  public abstract @Nullable CoverageSuite createCoverageSuite(@NotNull String name, @NotNull Project project, @NotNull CoverageRunner runner,
                                                              @NotNull CoverageFileProvider fileProvider, long timestamp);

  public abstract @Nullable CoverageSuite createCoverageSuite(@NotNull String name, @NotNull Project project, @NotNull CoverageRunner runner,
                                                              @NotNull CoverageFileProvider fileProvider, long timestamp,
                                                              @NotNull CoverageEnabledConfiguration config);

  public abstract @Nullable CoverageSuite createEmptyCoverageSuite(@NotNull CoverageRunner coverageRunner);

  public abstract @NotNull CoverageAnnotator getCoverageAnnotator(@NotNull Project project);

  public boolean isCoverageComposedByExternalTool() {
    return false;
  }

  public boolean coverageProjectViewStatisticsApplicableTo(@NotNull VirtualFile fileOrDir) {
    return false;
  }

  public @NotNull Set<String> getQualifiedNames(@NotNull PsiFile sourceFile) {
    return Set.of();
  }

  public @Nullable String getQualifiedName(@NotNull File outputFile, @NotNull PsiFile sourceFile) {
    return null;
  }

  public @Nullable CoverageViewExtension createCoverageViewExtension(@NotNull Project project, @NotNull CoverageSuitesBundle suiteBundle) {
    return null;
  }

  public boolean acceptedByFilters(@NotNull PsiFile psiFile, @NotNull CoverageSuitesBundle suite) {
    return true;
  }

  /** Whether editors of the file show the coverage of its lines. */
  public boolean coverageEditorHighlightingApplicableTo(@NotNull PsiFile psiFile) {
    return false;
  }

  /** The name of the coverage kind shown to the user. */
  public @Nullable String getPresentableText() {
    return null;
  }
}
