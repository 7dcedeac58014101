/*
 * Holds the data of a crash report as a list of per-file records. Each record bundles a file URL,
 * the command line, two clang-tidy config strings, two boolean flags, the unused-includes mode,
 * diagnostics text and, optionally, the file content. All fields are final and set once in the
 * constructors. ClangLanguageService.generateCrashReport hands one of these out through a future.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangCrashReport {
  @NotNull
  private final List<CrashedFile> myCrashedFiles;

  /**
   * Stores the caller's list by reference without copying it, so later changes the caller makes to
   * that list show through getCrashedFiles.
   */
  public ClangCrashReport(@NotNull List<CrashedFile> crashedFiles) {
    myCrashedFiles = crashedFiles;
  }

  @NotNull
  public List<CrashedFile> getCrashedFiles() {
    // Returns a read-only view, not a copy: callers cannot add or remove entries, but the view
    // still follows the backing list.
    return Collections.unmodifiableList(myCrashedFiles);
  }

  public static class CrashedFile {
    @NotNull public final String url;

    @NotNull public final String commandLine;
    @NotNull public final String clangTidyConfig;
    @NotNull public final String clionClangTidyConfig;

    public final boolean namehintsEnabled;
    public final boolean dfaInputEnabled;

    @NotNull public final UnusedIncludesInspectionMode unusedIncludesMode;

    @NotNull public final String diags;
    /**
     * The only nullable field, so readers must handle a record that carries no file text.
     */
    @Nullable public final String content;

    public CrashedFile(@NotNull String url,
                       @NotNull String commandLine,
                       @NotNull String clangTidyConfig,
                       @NotNull String clionClangTidyConfig,
                       boolean namehintsEnabled,
                       boolean dfaInputEnabled,
                       @NotNull UnusedIncludesInspectionMode unusedIncludesMode,
                       @NotNull String diags,
                       @Nullable String content) {
      this.url = url;
      this.commandLine = commandLine;
      this.clangTidyConfig = clangTidyConfig;
      this.clionClangTidyConfig = clionClangTidyConfig;
      this.namehintsEnabled = namehintsEnabled;
      this.dfaInputEnabled = dfaInputEnabled;
      this.unusedIncludesMode = unusedIncludesMode;
      this.diags = diags;
      this.content = content;
    }
  }
}
