/*
 * Holds the arguments of a reparse request for one versioned document: its compile command,
 * optional clang-tidy, name-hint and unused-includes settings, which diagnostics are wanted, and
 * whether DFA runs. The object is filled once by the constructor and only read through getters
 * afterwards.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class ClionReparseTextDocumentParams {
  /**
   * The lsp4j NonNull annotation marks this field and compilationCommand as required by its
   * JSON-RPC validation; the constructor's NotNull parameters match.
   */
  @NonNull
  private VersionedTextDocumentIdentifier textDocument;

  @NonNull
  private ClionCompileCommandParams compilationCommand;

  /**
   * This and the next two settings may be null when the caller passes none.
   */
  private ClionClangTidyConfigParams clangTidyOptions;

  private ClionClangNamehintConfigParams clangNamehintOptions;

  private UnusedIncludesInspectionMode unusedIncludesInspectionMode;

  /**
   * Holds the int taken from ClionWantDiagnostics.value rather than the object, so
   * getWantDiagnostics returns that number.
   */
  private int wantDiagnostics;

  private boolean enableDFA;

  public ClionReparseTextDocumentParams(@NotNull VersionedTextDocumentIdentifier textDocument,
                                        @NotNull ClionCompileCommandParams compilationCommand,
                                        @Nullable ClionClangTidyConfigParams clangTidyOptions,
                                        @Nullable ClionClangNamehintConfigParams clangNamehintOptions,
                                        @Nullable UnusedIncludesInspectionMode unusedIncludesInspectionMode,
                                        @NotNull ClionWantDiagnostics wantDiagnostics,
                                        boolean enableDFA) {
    this.textDocument = textDocument;
    this.compilationCommand = compilationCommand;
    this.clangTidyOptions = clangTidyOptions;
    this.clangNamehintOptions = clangNamehintOptions;
    this.unusedIncludesInspectionMode = unusedIncludesInspectionMode;
    this.wantDiagnostics = wantDiagnostics.value;
    this.enableDFA = enableDFA;
  }
  
  public VersionedTextDocumentIdentifier getTextDocument() {
    return textDocument;
  }
  
  public ClionCompileCommandParams getCompilationCommand() {
    return compilationCommand;
  }

  public ClionClangTidyConfigParams getClangTidyOptions() {
    return clangTidyOptions;
  }

  public ClionClangNamehintConfigParams getClangNamehintOptions() {
    return clangNamehintOptions;
  }

  public UnusedIncludesInspectionMode getUnusedIncludesInspectionMode() {
    return unusedIncludesInspectionMode;
  }

  public int getWantDiagnostics() {
    return wantDiagnostics;
  }

  public boolean getEnableDFA() {
    return enableDFA;
  }
}
