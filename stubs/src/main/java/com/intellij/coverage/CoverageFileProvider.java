// Stand-in for the host platform's CoverageFileProvider: where a suite's data file lies.
package com.intellij.coverage;

import org.jetbrains.annotations.Nullable;

public interface CoverageFileProvider {
  @Nullable String getCoverageDataFilePath();

  boolean ensureFileExists();

  boolean isValid();
}
