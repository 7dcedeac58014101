// Stand-in for the host platform's ExportToFileUtil: the export dialog (not shown here) and the writing of the exported text.
package com.intellij.ide.util;

import com.intellij.ide.ExporterToTextFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ExportToFileUtil {
  public static void exportTextToFile(@Nullable Project project, @NotNull String fileName, @NotNull String textToExport) {
    try {
      Files.writeString(new File(fileName).toPath(), textToExport, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static class ExportDialogBase extends DialogWrapper {
    private final ExporterToTextFile myExporter;

    public ExportDialogBase(@Nullable Project project, @NotNull ExporterToTextFile exporter) {
      super(project);
      myExporter = exporter;
      init();
    }

    public @NotNull String getFileName() {
      return myExporter.getDefaultFilePath();
    }

    public @NotNull String getText() {
      return myExporter.getReportText();
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
      // This stub gives the dialog no content, while the platform's export dialog shows the
      // exported text and a file-name field.
      return null;
    }
  }
}
