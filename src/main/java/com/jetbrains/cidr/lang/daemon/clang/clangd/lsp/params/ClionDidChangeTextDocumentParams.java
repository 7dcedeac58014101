/*
 * Extends the LSP didChange parameters with two values of the IDE's own: whether the document is
 * saved after the change, and its version after the change. Both are set once by the constructor
 * and only read afterwards, while the document identifier and content changes go to the
 * superclass.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;

import java.util.List;

/**
 * didChange with the saved state and the version of the document after the change.
 */
public class ClionDidChangeTextDocumentParams extends DidChangeTextDocumentParams {
  private boolean saved;
  /**
   * This version is a field of its own and is not taken from the inherited identifier, so a caller
   * has to pass both.
   */
  private int version;

  public ClionDidChangeTextDocumentParams(VersionedTextDocumentIdentifier textDocument,
                                          List<TextDocumentContentChangeEvent> contentChanges,
                                          boolean saved,
                                          int version) {
    super(textDocument, contentChanges);
    this.saved = saved;
    this.version = version;
  }

  public boolean isSaved() {
    return saved;
  }

  public int getVersion() {
    return version;
  }
}
