/*
 * Facade for the clangd indexer session. It behaves exactly like ClangIdeFacadeImpl, and its
 * override of getResolveInfoForFile only delegates to the parent, so resolve info still comes from
 * the same workspace lookup as an already completed future.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils.ResolveInfo;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangIndexerIdeFacadeImpl extends ClangIdeFacadeImpl {

  public ClangIndexerIdeFacadeImpl(@NotNull @NonNls String descriptor) {
    super(descriptor);
  }

  @Override
  protected CompletableFuture<@Nullable ResolveInfo> getResolveInfoForFile(@NotNull Project project, @NotNull VirtualFile vf) {
    return super.getResolveInfoForFile(project, vf);
  }
}
