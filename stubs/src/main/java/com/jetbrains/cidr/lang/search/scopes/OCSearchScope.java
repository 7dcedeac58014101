// Stand-in for the C/C++ language engine's OCSearchScope: the project's source files, all files here.
package com.jetbrains.cidr.lang.search.scopes;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public final class OCSearchScope {
  public static @NotNull GlobalSearchScope getProjectSourcesScope(@NotNull Project project) {
    return GlobalSearchScope.projectScope(project);
  }

  /** The source files the project's build names; none are known without a workspace. */
  public static @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getExplicitlySpecifiedProjectSourceFiles(@NotNull Project project) {
    return java.util.List.of();
  }

  /**
   * Whether the file is in the project's libraries or its content; once the project's build has given the language side
   * its resolve configurations, a source file in the content counts only when one of them compiles it.
   */
  public static boolean isInProjectSourcesOrLibraries(@NotNull Project project, @NotNull com.intellij.openapi.vfs.VirtualFile file) {
    com.intellij.openapi.roots.ProjectFileIndex index = com.intellij.openapi.roots.ProjectFileIndex.getInstance(project);
    com.jetbrains.cidr.lang.workspace.OCWorkspace workspace = com.jetbrains.cidr.lang.workspace.OCWorkspace.getInstance(project);
    return index.isInLibrary(file) ||
           index.isInContent(file) && (!com.jetbrains.cidr.lang.OCFileTypeHelpers.isSourceFile(file.getName()) ||
                                       workspace.getConfigurations().isEmpty() || !workspace.getConfigurationsForFile(file).isEmpty());
  }

  /** Whether the symbol's file is one of the project's sources. */
  public static boolean isInProjectSources(@NotNull com.jetbrains.cidr.lang.symbols.OCSymbol symbol, @NotNull Project project) {
    com.intellij.openapi.vfs.VirtualFile file = symbol.getContainingFile();
    return file != null && getProjectSourcesScope(project).contains(file);
  }

  /** Whether the file is in the project's content. */
  public static boolean isInProject(@NotNull Project project, @NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return com.intellij.openapi.roots.ProjectFileIndex.getInstance(project).isInContent(file);
  }

  /** Whether the file is one of the project's sources. */
  /** Whether the Swift symbol is declared in the project's sources. */
  public static boolean isInProjectSources(@NotNull com.jetbrains.swift.symbols.SwiftSymbol symbol, @NotNull Project project) {
    com.intellij.openapi.vfs.VirtualFile file = symbol.getContainingFile();
    return file != null && isInProjectSources(project, file);
  }

  public static boolean isInProjectSources(@NotNull Project project, @NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return getProjectSourcesScope(project).contains(file);
  }
}
