/*
 * Extends the LSP didClose parameters with the document's final text, its saved state and its
 * version. All three are fixed by the constructor and exposed through getters.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;

/**
 * didClose with the text the document had when closed, its saved state and version.
 */
public class ClionDidCloseTextDocumentParams extends DidCloseTextDocumentParams {
  /**
   * Stored as given, with no check, next to the identifier the superclass keeps.
   */
  private String text;
  private boolean saved;
  private int version;

  public ClionDidCloseTextDocumentParams(TextDocumentIdentifier textDocument, String text, boolean saved, int version) {
    super(textDocument);
    this.text = text;
    this.saved = saved;
    this.version = version;
  }

  public String getText() {
    return text;
  }

  public boolean isSaved() {
    return saved;
  }

  public int getVersion() {
    return version;
  }
}
