/*
 * Serves per-file compiler and editor data from an in-memory table of FileEntry records, keyed by
 * each file's URL and filled through addOrReplace. The modification flag, compile command, macro
 * definitions, clang-tidy checks and file text are read from the matching entry, while the
 * remaining queries return null, empty, off or fixed values. File facades get the same map
 * instance, not a copy, so entries added or replaced after a facade is built are seen through it.
 * A file must be registered before its entry is read, since an absent URL makes the lookup null
 * and dereferencing it throws a NullPointerException.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MockClangIdeFacade implements ClangIdeFacade {
  /**
   * One entry per URL; adding a second entry for the same URL replaces the first.
   */
  @NotNull private final Map<String, FileEntry> myFileEntryMap = new HashMap<>();

  /**
   * Holds one file's state; all fields are final, so changing a file means registering a new
   * entry.
   */
  public static class FileEntry {
    @NotNull private final VirtualFile file;
    @NotNull private final String text;
    private final boolean modified;
    @NotNull private final ClionCompileCommandParams compileCommandParams;
    @Nullable private final String macroDefinitions;
    @Nullable private final String clangTidyChecks;

    public FileEntry(@NotNull VirtualFile file,
                     @NotNull String text,
                     boolean modified,
                     @NotNull ClionCompileCommandParams compileCommandParams,
                     @Nullable String macroDefinitions,
                     @Nullable String clangTidyChecks) {
      this.file = file;
      this.text = text;
      this.modified = modified;
      this.compileCommandParams = compileCommandParams;
      this.macroDefinitions = macroDefinitions;
      this.clangTidyChecks = clangTidyChecks;
    }
  }

  @Nullable
  @Override
  public VirtualFile getVirtualFile(@NotNull String url) {
    return null;
  }

  @Nullable
  @Override
  public Document getDocument(@NotNull VirtualFile file) {
    return null;
  }

  @Override
  @NotNull
  public List<OpenRequestId> getOpenRequests(@NotNull Project project, @NotNull VirtualFile file) {
    return Collections.emptyList();
  }

  @Override
  public boolean isModified(@NotNull VirtualFile file) {
    // Precondition: the file's URL must already be registered through addOrReplace.
    return myFileEntryMap.get(file.getUrl()).modified;
  }

  @Nullable
  @Override
  public ClangFileFacade getFileFacade(@NotNull VirtualFile file) {
    // A new facade is built on each call, but it reads from the shared map, so text replaced later
    // through addOrReplace is visible to it.
    return new MockClangFileFacade(file, myFileEntryMap);
  }

  @Override
  public @NotNull ClangFileFacade getFileFacade(@NotNull VirtualFile file, @NotNull Document document) {
    return new MockClangFileFacade(file, myFileEntryMap);
  }


  @Override
  public CompletableFuture<@Nullable ClangdCompilationCommand> getCompilationCommandAsync(@NotNull ClangUrlConverter converter,
                                                                                          @NotNull Project project,
                                                                                          @NotNull VirtualFile file,
                                                                                          @NotNull String pathToMacrosFile,
                                                                                          @NotNull Cpp20ModulesContext cpp20ModulesContext) {
    FileEntry entry = myFileEntryMap.get(file.getUrl());
    // The command is assembled from the entry's stored parameters and its macro definitions, which
    // may be null.
    ClangdCompilationCommand cc = new ClangdCompilationCommand(entry.compileCommandParams, entry.macroDefinitions);
    // The future is already complete, so a caller waiting on it continues at once.
    return CompletableFuture.completedFuture(cc);
  }

  @Nullable
  @Override
  public ClionClangTidyConfigParams getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    FileEntry entry = myFileEntryMap.get(file.getUrl());
    String tidyChecks = entry.clangTidyChecks;
    // The IDE-side tidy configuration is built from "-*" and an empty list, while the entry's own
    // checks, possibly null, are passed separately as the second argument.
    String clionTidyChecks = ClangUtils.getClangTidyConfig("-*", ContainerUtil.emptyList());
    return new ClionClangTidyConfigParams(clionTidyChecks, tidyChecks, false);
  }

  @Nullable
  @Override
  public UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull Project project, @NotNull VirtualFile file) {
    return UnusedIncludesInspectionMode.Off;
  }

  @Nullable
  @Override
  public CLionClazyConfigParams getClazyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    // An empty string is passed as the clazy configuration for every file.
    return new CLionClazyConfigParams("");
  }

  @Override
  public ClionClangDFAConfigParams getDFAOptions(@NotNull Project project, @NotNull VirtualFile file) {
    return null;
  }

  @Nullable
  @Override
  public Long getPsiModificationCounter(@NotNull Project project) {
    return null;
  }

  @Override
  public void sendMessageLater(@NotNull Runnable runnable) {
    // The task runs at once on the calling thread, so its effects are in place before this method
    // returns.
    runnable.run();
  }

  @Override
  public void stop() {
  }

  /**
   * The key comes from the entry's own file, so an entry for an already registered URL overwrites
   * the old one.
   */
  public void addOrReplace(@NotNull FileEntry entry) {
    myFileEntryMap.put(entry.file.getUrl(), entry);
  }

  private static class MockClangFileFacade implements ClangFileFacade {
    @NotNull private final VirtualFile myFile;
    @NotNull private final Map<String, FileEntry> myFileEntryMap;

    private MockClangFileFacade(@NotNull VirtualFile file, @NotNull Map<String, FileEntry> fileEntryMap) {
      myFile = file;
      myFileEntryMap = fileEntryMap;
    }

    @Override
    public @NotNull CharSequence getText() {
      // The entry is looked up on each call rather than when the facade is built, so the latest
      // registered text is returned.
      String text = myFileEntryMap.get(myFile.getUrl()).text;
      return text;
    }

    @Override
    public @Nullable LineColumn getLineColumn(int offset) {
      // No offset mapping is kept, so every offset gives null.
      return null;
    }

    @Override
    public int getLineStartOffset(int lineNumber) {
      // Every line number maps to offset 0.
      return 0;
    }
  }
}
