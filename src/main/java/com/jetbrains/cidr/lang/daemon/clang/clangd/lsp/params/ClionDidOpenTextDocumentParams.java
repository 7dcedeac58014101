package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentItem;

/**
 * didOpen with the saved state of the document: an unsaved one shadows the file on disk.
 */
public class ClionDidOpenTextDocumentParams extends DidOpenTextDocumentParams {
  private boolean saved;
  /**
   * Text clangd parses instead of the document item's; null when the item's text is the content.
   */
  private String text;

  public ClionDidOpenTextDocumentParams(TextDocumentItem textDocument, boolean saved, String text) {
    super(textDocument);
    this.saved = saved;
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public boolean isSaved() {
    return saved;
  }

  public void setSaved(boolean saved) {
    this.saved = saved;
  }
}
