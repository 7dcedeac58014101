/*
 * Names, by URI, the document whose parse clangd should cancel; lsp4j's validation rejects a null
 * uri.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;

public class ClionCancelParseParams {
  @NonNull
  private String uri;

  public ClionCancelParseParams(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }
}
