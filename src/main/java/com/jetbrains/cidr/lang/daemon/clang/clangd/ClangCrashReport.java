/*
 * Holds the result of a Clang crash report as a list of crashed files.
 * ClangLanguageService.generateCrashReport returns this type inside a future. Each CrashedFile is
 * a flat record of public final fields: the file url, its command line, two tidy configuration
 * texts, two feature flags, an unused-includes mode, diagnostics text and the file content, which
 * may be null.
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
   * The list is kept as given, without a copy, so later changes made by the creator show up
   * through getCrashedFiles.
   */
  public ClangCrashReport(@NotNull List<CrashedFile> crashedFiles) {
    myCrashedFiles = crashedFiles;
  }

  @NotNull
  public List<CrashedFile> getCrashedFiles() {
    // A new read-only view is made on each call; callers cannot change the list through it, but
    // the view follows changes to the stored list.
    return Collections.unmodifiableList(myCrashedFiles);
  }

  /**
   * Every field is final and set once in the constructor; the commandLine list is stored without a
   * copy, so its contents can still change.
   */
  public static class CrashedFile {
    @NotNull
    public final String url;
    @NotNull
    public final List<String> commandLine;
    @NotNull
    public final String clangTidyConfig;
    @NotNull
    public final String clionClangTidyConfig;
    public final boolean namehintsEnabled;
    public final boolean dfaInputEnabled;
    @NotNull
    public final UnusedIncludesInspectionMode unusedIncludesMode;
    @NotNull
    public final String diags;
    /**
     * Content is the only field marked nullable, so readers must check it before use, unlike the
     * other reference fields.
     */
    @Nullable
    public final String content;

    public CrashedFile(@NotNull String url,
                       @NotNull List<String> commandLine,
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
