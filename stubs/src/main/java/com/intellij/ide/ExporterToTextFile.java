// Stand-in for the host platform's ExporterToTextFile: text a view can export, and where it goes by default.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

public interface ExporterToTextFile {
  @NotNull String getReportText();

  @NotNull String getDefaultFilePath();

  boolean canExport();

  default void exportedTo(@NotNull String filePath) {
  }
}
