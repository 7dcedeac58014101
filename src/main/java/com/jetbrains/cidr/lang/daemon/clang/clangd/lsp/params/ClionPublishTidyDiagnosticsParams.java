package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import java.util.List;

/**
 * The clang-tidy findings of one version of a document; the diagnostic code names the check.
 */
public class ClionPublishTidyDiagnosticsParams {
  private String uri;
  private int version;
  private List<ClionDiagnostic> diagnostics;

  public ClionPublishTidyDiagnosticsParams(String uri, int version, List<ClionDiagnostic> diagnostics) {
    this.uri = uri;
    this.version = version;
    this.diagnostics = diagnostics;
  }

  public String getUri() {
    return uri;
  }

  public int getVersion() {
    return version;
  }

  public List<ClionDiagnostic> getDiagnostics() {
    return diagnostics;
  }
}
