package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.lang.annotation.ProblemGroup;
import org.jetbrains.annotations.Nullable;

/**
 * A problem group of a clang diagnostic, known by the diagnostic's ID.
 */
public interface ClangProblemGroup extends ProblemGroup {
  @Nullable String getDiagnosticID();
}
