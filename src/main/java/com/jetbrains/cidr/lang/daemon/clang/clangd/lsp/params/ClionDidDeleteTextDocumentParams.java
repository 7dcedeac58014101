/*
 * Carries a document identifier and a version for a deletion message. Unlike its siblings, it
 * extends no lsp4j parameter type.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.validation.NonNull;

/**
 * Tells clangd that a document is gone from disk.
 */
public class ClionDidDeleteTextDocumentParams {
  /**
   * lsp4j's validation marks this field required in the message; the constructor itself accepts
   * null without complaint.
   */
  @NonNull
  private TextDocumentIdentifier textDocument;
  private int version;

  public ClionDidDeleteTextDocumentParams(TextDocumentIdentifier textDocument, int version) {
    this.textDocument = textDocument;
    this.version = version;
  }

  public TextDocumentIdentifier getTextDocument() {
    return textDocument;
  }

  public int getVersion() {
    return version;
  }
}
