/*
 * Defines the queries the clangd layer makes against IDE state. These include resolving file URLs
 * to virtual files, reading document text and modification state, and fetching compile commands
 * and clang-tidy configuration. They also cover per-file inspection settings and the PSI
 * modification counter. ClangDaemonContextImpl supplies a ClangIdeFacadeImpl as its
 * implementation.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClangIdeFacade {
  Key<String> CLANG_TIDY_CONFIG = Key.create("CLANG_TIDY_CONFIG");
  Key<String> CLION_CLANG_TIDY_CONFIG = Key.create("CLION_CLANG_TIDY_CONFIG");

  @Nullable VirtualFile getVirtualFile(@NotNull String fileUrl);

  @Nullable Document getDocument(@NotNull VirtualFile file);

  @NotNull List<OpenRequestId> getOpenRequests(@NotNull final Project project, @NotNull final VirtualFile file);

  /**
   * isModified and the first getText overload take only the file; that getText may return null,
   * while the overload below, given a Document, always returns text.
   */
  boolean isModified(@NotNull VirtualFile file);
  @Nullable String getText(@NotNull VirtualFile file);

  @NotNull String getText(@NotNull VirtualFile file, @NotNull Document document);

  /**
   * Returns the compile parameters paired with a string for the given file and query, or null when
   * no command is available; the converter is passed in explicitly rather than looked up.
   */
  @Nullable Pair<ClionCompileCommandParams, String> getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                          @NotNull Project project,
                                                                          @NotNull VirtualFile file,
                                                                          @NotNull String query);

  @Nullable ClionClangTidyConfigParams getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file);

  @NotNull ClionClangNamehintConfigParams getNamehintConfig();

  @Nullable UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull Project project, @NotNull VirtualFile file);

  boolean isDFAEnabled(@NotNull Project project, @NotNull VirtualFile file);

  /**
   * Boxed so an implementation can return null when no counter is available for the project.
   */
  @Nullable Long getPsiModificationCounter(@NotNull Project project);
}
