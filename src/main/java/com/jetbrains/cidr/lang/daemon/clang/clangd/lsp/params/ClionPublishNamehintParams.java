/*
 * Publishes one document's name hints, keyed by URI and version, in the same shape as the
 * diagnostics message.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import com.jetbrains.cidr.lang.daemon.clang.namehint.ClangNamehintInfo;

import java.util.List;

/**
 * The parameter name hints of one version of a document.
 */
public class ClionPublishNamehintParams {
  private String uri;
  /**
   * Lets a receiver tell hints computed for an earlier version from hints for the current text.
   */
  private int version;
  private List<ClangNamehintInfo> namehints;

  public ClionPublishNamehintParams(String uri, int version, List<ClangNamehintInfo> namehints) {
    this.uri = uri;
    this.version = version;
    this.namehints = namehints;
  }

  public String getUri() {
    return uri;
  }

  public int getVersion() {
    return version;
  }

  public List<ClangNamehintInfo> getNamehints() {
    return namehints;
  }
}
