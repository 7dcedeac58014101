/*
 * Parameter object for a reparse request, combining the versioned document, its compile command
 * and optional clang-tidy and name-hint settings. ClangBlackList reads the document URI and
 * version from it to track the request as pending. Whether the tidy and name-hint options are
 * non-null decides which diagnostics the black list waits for before it treats the reparse as
 * finished.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClionReparseTextDocumentParams {
  /**
   * Its URI and version identify the pending reparse, and replies for an older version are ignored
   * by the black list.
   */
  @NonNull
  private VersionedTextDocumentIdentifier textDocument;
  @NonNull
  private ClionCompileCommandParams compilationCommand;
  /**
   * Null means clang-tidy was not requested, so no tidy diagnostics are awaited for this reparse.
   */
  private ClionClangTidyConfigParams clangTidyOptions;
  private ClionClangNamehintConfigParams clangNamehintOptions;
  /**
   * Stored as the raw integer from the enum's value field, which is what gets serialized. The
   * setter bypasses the enum and accepts any int.
   */
  private int wantDiagnostics;

  public ClionReparseTextDocumentParams(@NotNull VersionedTextDocumentIdentifier textDocument,
                                        @NotNull ClionCompileCommandParams compilationCommand,
                                        @Nullable ClionClangTidyConfigParams clangTidyOptions,
                                        @Nullable ClionClangNamehintConfigParams clangNamehintOptions,
                                        @NotNull ClionWantDiagnostics wantDiagnostics) {
    this.textDocument = textDocument;
    this.compilationCommand = compilationCommand;
    this.clangTidyOptions = clangTidyOptions;
    this.clangNamehintOptions = clangNamehintOptions;
    // The enum is reduced to its integer value here, so the getter returns an int rather than the
    // enum.
    this.wantDiagnostics = wantDiagnostics.value;
  }

  public VersionedTextDocumentIdentifier getTextDocument() {
    return textDocument;
  }

  public void setTextDocument(VersionedTextDocumentIdentifier textDocument) {
    this.textDocument = textDocument;
  }

  public ClionCompileCommandParams getCompilationCommand() {
    return compilationCommand;
  }

  public void setCompilationCommand(ClionCompileCommandParams compilationCommand) {
    this.compilationCommand = compilationCommand;
  }

  public ClionClangTidyConfigParams getClangTidyOptions() {
    return clangTidyOptions;
  }

  public void setClangTidyOptions(ClionClangTidyConfigParams clangTidyOptions) {
    this.clangTidyOptions = clangTidyOptions;
  }

  public ClionClangNamehintConfigParams getClangNamehintOptions() {
    return clangNamehintOptions;
  }

  public void setClangNamehintOptions(ClionClangNamehintConfigParams clangNamehintOptions) {
    this.clangNamehintOptions = clangNamehintOptions;
  }

  public int getWantDiagnostics() {
    return wantDiagnostics;
  }

  public void setWantDiagnostics(int wantDiagnostics) {
    this.wantDiagnostics = wantDiagnostics;
  }
}
