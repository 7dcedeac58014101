package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * The inlay hints of one file, parameter and type hints apart, each by the document offset it
 * stands at.
 */
public class ClangdInlayHintData {
  private final @NotNull Map<Integer, ClangdInlayHint> myParameterHints;
  private final @NotNull Map<Integer, ClangdInlayHint> myTypeHints;

  public ClangdInlayHintData(@NotNull Map<Integer, ClangdInlayHint> parameterHints, @NotNull Map<Integer, ClangdInlayHint> typeHints) {
    myParameterHints = parameterHints;
    myTypeHints = typeHints;
  }

  public @NotNull Map<Integer, ClangdInlayHint> getParameterHints() {
    return myParameterHints;
  }

  public @NotNull Map<Integer, ClangdInlayHint> getTypeHints() {
    return myTypeHints;
  }
}
