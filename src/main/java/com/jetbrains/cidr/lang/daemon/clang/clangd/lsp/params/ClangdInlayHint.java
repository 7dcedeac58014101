package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import org.eclipse.lsp4j.Position;
import org.jetbrains.annotations.NotNull;

/**
 * One inlay hint clangd computed: its kind ("parameter" or "type"), the text it shows (such as
 * "x: " or ": int") and where it stands.
 */
public class ClangdInlayHint {
  private final String kind;
  private final String label;
  private final Position position;

  public ClangdInlayHint(@NotNull String kind, @NotNull String label, @NotNull Position position) {
    this.kind = kind;
    this.label = label;
    this.position = position;
  }

  public String getKind() {
    return kind;
  }

  public String getLabel() {
    return label;
  }

  public Position getPosition() {
    return position;
  }
}
