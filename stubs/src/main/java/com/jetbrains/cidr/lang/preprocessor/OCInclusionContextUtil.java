// Stand-in for the C/C++ language engine's OCInclusionContextUtil: headers are resolved in their own context here, none needs a root.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class OCInclusionContextUtil {
  private static volatile boolean ourBuildHeaderSymbolsForAllConfigurations;

  /** Whether header symbols are built for every configuration that includes the header, not only the active one. */
  public static void setBuildHeaderSymbolsForAllConfigurations(boolean value) {
    ourBuildHeaderSymbolsForAllConfigurations = value;
  }

  public static boolean isNeedToFindRoot(@NotNull PsiFile file) {
    return false;
  }

  /** The configurations the file is compiled in: those of its targets (the include graph, which would add those of the files including it, is not here). */
  public static @NotNull java.util.Collection<com.jetbrains.cidr.lang.workspace.OCResolveConfiguration> getAllBuildConfigurationsForFile(
    @NotNull PsiFile file, @org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator indicator) {
    com.intellij.openapi.vfs.VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile == null ? java.util.Collections.emptyList()
                               : com.jetbrains.cidr.lang.workspace.OCResolveConfigurations.getAllBuildConfigurationsOfTargetsOfFile(virtualFile, file.getProject());
  }

  /** The resolve configuration the file is edited in; the workspace picks it, and none is chosen here. */
  public static @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.workspace.OCResolveConfiguration getActiveConfiguration(@NotNull PsiFile file) {
    return null;
  }

  /** The resolve configuration the element's file is edited in. */
  public static @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.workspace.OCResolveConfiguration getActiveConfiguration(@NotNull com.intellij.psi.PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file == null ? null : getActiveConfiguration(file);
  }

  /** The resolve configuration the file (or, with none, the project) is edited in; none is chosen here. */
  public static @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.workspace.OCResolveConfiguration getActiveConfiguration(
    @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile file, @NotNull com.intellij.openapi.project.Project project) {
    return null;
  }

  /** The file's resolve root and active configuration, as the project's cache of them infers them from the workspace. */
  public static @NotNull OCResolveRootAndConfiguration getResolveRootAndActiveConfiguration(@NotNull com.intellij.openapi.vfs.VirtualFile file,
                                                                                             @NotNull com.intellij.openapi.project.Project project) {
    return OCResolveRootAndConfigurationCache.getInstance(project).getResolveRootAndActiveConfiguration(file);
  }

  /** The configuration a question about inclusion starts with: the first one, none when there are none. */
  public static @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.workspace.OCResolveConfiguration computePreselectedConfiguration(
    @NotNull com.intellij.openapi.project.Project project, @NotNull java.util.List<com.jetbrains.cidr.lang.workspace.OCResolveConfiguration> configurations) {
    return configurations.isEmpty() ? null : configurations.get(0);
  }

  /** The context a header is resolved in; headers are their own root here. */
  public static @NotNull HeaderContext headerContext(@NotNull com.jetbrains.cidr.lang.psi.OCFile header) {
    return new HeaderContext(header);
  }

  /** A header and the root file it is resolved in. */
  public static final class HeaderContext {
    private final PsiFile myRootFile;

    HeaderContext(@NotNull PsiFile rootFile) {
      myRootFile = rootFile;
    }

    public @NotNull PsiFile getRootFile() {
      return myRootFile;
    }
  }

  /** The file's PSI, as the project's PSI manager holds it. */
  public static @org.jetbrains.annotations.Nullable PsiFile findCachedPsiFile(@NotNull com.intellij.openapi.vfs.VirtualFile file,
                                                                            @NotNull com.intellij.openapi.project.Project project) {
    return com.intellij.psi.PsiManager.getInstance(project).findFile(file);
  }

  /** Forgets the header roots and active configurations chosen for the project's files, but for the given file's; none are kept here. */
  public static void invalidateHeaderRootAndActiveConfigurationForAllExcept(@org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile except,
                                                                           @NotNull com.intellij.openapi.project.Project project) {
  }
}
