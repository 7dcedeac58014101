/*
 * Publishes one document's compiler diagnostics and highlightings as a single message keyed by URI
 * and version. Both lists arrive together, so a receiver can match them to the same text.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.Range;

import java.util.List;

/**
 * The compiler diagnostics and semantic highlightings of one version of a document.
 */
public class ClionPublishDiagnosticsParams {
  private String uri;
  /**
   * Ties the results to a document version; a receiver can compare it with the version it
   * currently holds to spot results computed for older text.
   */
  private int version;
  private List<ClionDiagnostic> diagnostics;
  private List<Highlighting> highlightings;

  public ClionPublishDiagnosticsParams(String uri, int version, List<ClionDiagnostic> diagnostics, List<Highlighting> highlightings) {
    this.uri = uri;
    this.version = version;
    this.diagnostics = diagnostics;
    this.highlightings = highlightings;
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

  public List<Highlighting> getHighlightings() {
    return highlightings;
  }

  /**
   * One highlighted span: a kind given as a free string, and an LSP range in line and column form.
   */
  public static class Highlighting {
    private String type;
    private Range range;

    public Highlighting(String type, Range range) {
      this.type = type;
      this.range = range;
    }

    public String getType() {
      return type;
    }

    public Range getRange() {
      return range;
    }
  }
}
