package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import org.jetbrains.annotations.Nullable;

/**
 * The problem group of a clang error; errors cannot be suppressed, so it carries only the
 * diagnostic's ID.
 */
public class ClangErrorProblemGroup implements ClangProblemGroup {
  public static final String PROBLEM_NAME = "Clang errors";
  @Nullable private final String myDiagID;

  public ClangErrorProblemGroup(@Nullable String diagID) {
    myDiagID = diagID;
  }

  @Nullable
  @Override
  public String getProblemName() {
    return PROBLEM_NAME;
  }

  @Nullable
  @Override
  public String getDiagnosticID() {
    return myDiagID;
  }
}
