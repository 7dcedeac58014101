/*
 * Answers clangd's questions about files from an in-memory map of per-file entries, keyed by
 * VirtualFile URL and filled through addOrReplace. Modification state, text, compile command and
 * clang-tidy checks come from the registered entry. The other queries return fixed values such as
 * null, an empty list or Off. File facades hold the same map by reference, so they see entries
 * added or replaced after they were created. A file must be registered before it is queried,
 * because lookups use the map result without a null check.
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
   * Keyed by VirtualFile.getUrl(), and shared by reference with every MockClangFileFacade this
   * class creates.
   */
  @NotNull private final Map<String, FileEntry> myFileEntryMap;

  public MockClangIdeFacade() {
    myFileEntryMap = new HashMap<>();
  }

  /**
   * Holds all the data answered for one file; every field is final, so changing a file means
   * registering a new entry.
   */
  public static class FileEntry {
    
    @NotNull private final VirtualFile file;
    @NotNull private final String text;
    /**
     * Returned as-is by isModified.
     */
    private final boolean modified;
    @NotNull private final ClionCompileCommandParams compileCommandParams;
    /**
     * Passed with the compile command params into ClangdCompilationCommand; it may be null.
     */
    @Nullable private final String macroDefinitions;
    /**
     * Becomes the second argument of ClionClangTidyConfigParams, beside the CLion-side check list
     * built in getClangTidyConfig.
     */
    @Nullable private final String clangTidyChecks;

    public FileEntry(@NotNull VirtualFile file, @NotNull String text, boolean modified, @NotNull ClionCompileCommandParams compileCommandParams, @Nullable String macroDefinitions, @Nullable String clangTidyChecks) {
      this.file = file;
      this.text = text;
      this.modified = modified;
      this.compileCommandParams = compileCommandParams;
      this.macroDefinitions = macroDefinitions;
      this.clangTidyChecks = clangTidyChecks;
    }

  }

  @Override
  public @Nullable VirtualFile getVirtualFile(@NotNull String url) {
    return null;
  }

  @Override
  public @Nullable Document getDocument(@NotNull VirtualFile file) {
    return null;
  }

  @Override
  public @NotNull List<OpenRequestId> getOpenRequests(@NotNull Project project, @NotNull VirtualFile file) {
    return Collections.emptyList();
  }

  @Override
  public boolean isModified(@NotNull VirtualFile file) {
    // Requires a registered entry for the file's URL; without one, dereferencing the null lookup
    // result throws NullPointerException.
    return myFileEntryMap.get(file.getUrl()).modified;
  }

  @Override
  public @Nullable ClangFileFacade getFileFacade(@NotNull VirtualFile file) {
    // Builds a new facade on each call, and the facade reads text lazily from the shared map.
    return new MockClangFileFacade(file, myFileEntryMap);
  }

  @Override
  public @NotNull ClangFileFacade getFileFacade(@NotNull VirtualFile file, @NotNull Document document) {
    // The Document argument is ignored, so the text comes from the registered entry and not from
    // the editor document.
    return new MockClangFileFacade(file, myFileEntryMap);
  }

  @Override
  public @Nullable ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                  @NotNull Project project,
                                                                  @NotNull VirtualFile file,
                                                                  @NotNull String pathToMacrosFile,
                                                                  @NotNull Cpp20ModulesContext cpp20ModulesContext) {
    // The converter, project, macros path and modules context are ignored; the result depends only
    // on the file's registered entry.
    FileEntry entry = myFileEntryMap.get(file.getUrl());
    return new ClangdCompilationCommand(entry.compileCommandParams, entry.macroDefinitions);
  }

  @Override
  public CompletableFuture<@Nullable ClangdCompilationCommand> getCompilationCommandAsync(@NotNull ClangUrlConverter converter,
                                                                                          @NotNull Project project,
                                                                                          @NotNull VirtualFile file,
                                                                                          @NotNull String pathToMacrosFile,
                                                                                          @NotNull Cpp20ModulesContext cpp20ModulesContext) {
    // Computed on the calling thread, so the returned future is already complete.
    return CompletableFuture.completedFuture(getCompilationCommand(converter, project, file, pathToMacrosFile, cpp20ModulesContext));
  }

  @Override
  public @Nullable ClionClangTidyConfigParams getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    FileEntry entry = myFileEntryMap.get(file.getUrl());
    String tidyChecks = entry.clangTidyChecks;
    // The CLion-side check list is built from the pattern "-*" and an empty list, whatever the
    // entry holds.
    String clionTidyChecks = ClangUtils.getClangTidyConfig("-*", ContainerUtil.emptyList());
    return new ClionClangTidyConfigParams(clionTidyChecks, tidyChecks, false);
  }

  @Override
  public @Nullable UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull Project project, @NotNull VirtualFile file) {
    return UnusedIncludesInspectionMode.Off;
  }

  @Override
  public @Nullable CLionClazyConfigParams getClazyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    return new CLionClazyConfigParams("");
  }

  @Override
  public ClionClangDFAConfigParams getDFAOptions(@NotNull Project project, @NotNull VirtualFile file) {
    return null;
  }

  @Override
  public @Nullable Long getPsiModificationCounter(@NotNull Project project) {
    return null;
  }

  @Override
  public void sendMessageLater(@NotNull Runnable runnable) {
    // Runs the task right away on the caller's thread instead of deferring it, so tasks run in the
    // order they are submitted.
    runnable.run();
  }

  @Override
  public void stop() {
    
  }
  
  /**
   * Per-file view over the shared map; only getText reads entry data, while line and offset
   * queries return null and 0.
   */
  private static class MockClangFileFacade implements ClangFileFacade {

    @NotNull private final VirtualFile myFile;
    @NotNull private final Map<String, FileEntry> myFileEntryMap;

    private MockClangFileFacade(@NotNull VirtualFile file, @NotNull Map<String, FileEntry> fileEntryMap) {
      myFile = file;
      this.myFileEntryMap = fileEntryMap;
    }

    @Override
    public @NotNull CharSequence getText() {
      // Looked up on each call, so a replaced entry's text is seen at once by facades that already
      // exist.
      String text = myFileEntryMap.get(myFile.getUrl()).text;
      return text;
    }

    @Override
    public @Nullable LineColumn getLineColumn(int offset) {
      return null;
    }

    @Override
    public int getLineStartOffset(int lineNumber) {
      return 0;
    }
    
  }
  
  /**
   * Replaces any earlier entry with the same URL; later queries for that file see only the new
   * data.
   */
  public void addOrReplace(@NotNull FileEntry entry) {
    myFileEntryMap.put(entry.file.getUrl(), entry);
  }
}
