/*
 * Narrows a search scope to files that the base scope contains and that ClangdBridge reports as
 * source files of the project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;

import org.jetbrains.annotations.NotNull;

public class OnlyCppSourcesScope extends DelegatingGlobalSearchScope {
  public OnlyCppSourcesScope(@NotNull GlobalSearchScope baseScope) {
    super(baseScope);
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    Project project = getProject();
    // With no project, the source-file check is skipped and the base scope alone decides.
    return super.contains(file) && (project == null || ClangdBridge.isSourceFile(project, file));
  }
}
