package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import org.jetbrains.annotations.Nullable;

/**
 * The problem group of clangd's semantic highlightings: they are no diagnostics, so they have no
 * diagnostic ID.
 */
public class ClangInfoProblemGroup implements ClangProblemGroup {
  @Nullable
  @Override
  public String getProblemName() {
    return null;
  }

  @Nullable
  @Override
  public String getDiagnosticID() {
    return null;
  }
}
