/*
 * Declares how the clangd service reads IDE state: virtual files, documents, modification state,
 * unsaved text, open requests, clang-tidy configuration and PSI modification counts, plus a file's
 * compilation command. The two default methods build the full command through the lsp-package
 * ClangdCompilationCommand.create, one synchronously and one on the application executor under a
 * read action. The nested ClangdCompilationCommand pairs a plain clang command with an
 * unused-includes mode.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangIdeFacade {
  /** The file's command as clangd is sent it, with the macros file and the module options. */
  default @Nullable com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand getCompilationCommand(
    @NotNull ClangUrlConverter converter, @NotNull Project project, @NotNull VirtualFile file, @NotNull String pathToMacrosFile,
    @NotNull Cpp20ModulesContext modules) {
    // The type is fully qualified because, inside this interface, the bare name resolves to the
    // nested ClangdCompilationCommand; the facade hands itself to create as its first argument.
    return com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand.create(this, converter, project, file, pathToMacrosFile, modules);
  }

  /** The same command, read on a pooled thread under a read action (this facade keeps no interned forms). */
  default @NotNull java.util.concurrent.CompletableFuture<com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand> getCompilationCommandAsync(
    @NotNull ClangUrlConverter converter, @NotNull Project project, @NotNull VirtualFile file, @NotNull String pathToMacrosFile,
    @NotNull Cpp20ModulesContext modules, @NotNull com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner interner) {
    // The build runs on the shared application executor and holds the read lock only while
    // computing; an exception thrown there completes the returned future exceptionally instead of
    // reaching the caller.
    return java.util.concurrent.CompletableFuture.supplyAsync(() -> com.intellij.openapi.application.ReadAction.compute(
      () -> getCompilationCommand(converter, project, file, pathToMacrosFile, modules)), com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService());
  }

  Key<String> CLANG_TIDY_CONFIG = Key.create("CLANG_TIDY_CONFIG");
  Key<String> CLION_CLANG_TIDY_CONFIG = Key.create("CLION_CLANG_TIDY_CONFIG");

  @Nullable
  VirtualFile getVirtualFile(@NotNull String path);

  @Nullable
  Document getDocument(@NotNull VirtualFile virtualFile);

  @NotNull
  List<OpenRequestId> getOpenRequests(@NotNull Project myProject, @NotNull VirtualFile virtualFile);

  boolean isModified(@NotNull VirtualFile virtualFile);

  @Nullable
  String getText(@NotNull VirtualFile virtualFile);
  /**
   * Returns the nested ClangdCompilationCommand, not the lsp-package type that the default methods
   * produce.
   */
  @Nullable
  ClangdCompilationCommand getCompilationCommand(@NotNull Project project, @NotNull VirtualFile virtualFile);
  @Nullable
  String getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile virtualFile, boolean takeFromCache);

  @Nullable
  Long getPsiModificationCounter(@NotNull Project project);

  /**
   * Immutable pair of the clang command and the unused-includes inspection mode that goes with it;
   * both fields are final and declared non-null.
   */
  final class ClangdCompilationCommand {
    @NotNull
    public final ClangUtils.ClangCompilationCommand compilationCommand;
    @NotNull
    public final UnusedIncludesInspectionMode unusedIncludesInspectionMode;

    public ClangdCompilationCommand(@NotNull ClangUtils.ClangCompilationCommand compilationCommand,
                                    @NotNull UnusedIncludesInspectionMode unusedIncludesInspectionMode) {
      this.compilationCommand = compilationCommand;
      this.unusedIncludesInspectionMode = unusedIncludesInspectionMode;
    }
  }

}
