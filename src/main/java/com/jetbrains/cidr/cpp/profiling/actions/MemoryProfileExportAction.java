/*
 * Offers the held report text for saving to a file. The action is enabled only while text is set.
 * On run it shows the platform export dialog, backed by an exporter over that text, then writes
 * the dialog's file name and text and notifies the exporter. The text can be replaced later
 * through setContentToExport, and each run captures the current value in a new exporter.
 */
package com.jetbrains.cidr.cpp.profiling.actions;

import com.intellij.codeInspection.InspectionsBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.ExporterToTextFile;
import com.intellij.ide.util.ExportToFileUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoryProfileExportAction extends AnAction {



  /**
   * Null marks nothing to export; update then disables the action.
   */
  @Nullable
  private String myContentToExport;
  private static final Logger LOG = Logger.getInstance(MemoryProfileExportAction.class);
  public MemoryProfileExportAction(@Nullable String contentToExport) {
    super(InspectionsBundle.messagePointer("inspection.export.dialog.title"),
          InspectionsBundle.messagePointer("inspection.export.dialog.title"), AllIcons.ToolbarDecorator.Export);
    myContentToExport = contentToExport;
  }

  @Nullable
  public String getContentToExport() {
    return myContentToExport;
  }

  public void setContentToExport(@Nullable String contentToExport) {
    myContentToExport = contentToExport;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(myContentToExport != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // update only disables the action, so the null check is repeated before the content is used.
    if (myContentToExport == null) return;

    final Project project = e.getData(CommonDataKeys.PROJECT);
    if (project == null) {
      LOG.warn("Failed to perform Export action, because Project is null");
      return;
    }

    final ExporterToTextFile exporter = createExporter(myContentToExport, project);
    final ExportToFileUtil.ExportDialogBase dialog = new ExportToFileUtil.ExportDialogBase(project, exporter);
    // If the dialog is dismissed, nothing is written and the exporter is not notified.
    if (!dialog.showAndGet()) return;
    // The file gets the text as the dialog holds it when confirmed, under the name chosen in the
    // dialog.
    ExportToFileUtil.exportTextToFile(project, dialog.getFileName(), dialog.getText());
    exporter.exportedTo(dialog.getFileName());
  }

  /**
   * The exporter captures exportContent once, so later calls to setContentToExport do not change a
   * dialog that is already open.
   */
  private static ExporterToTextFile createExporter(@Nullable String exportContent, @NotNull Project project) {
    return new ExporterToTextFile() {
      @NotNull
      @Override
      public String getReportText() {
        // A null content becomes an empty report instead of a null string.
        return StringUtil.notNullize(exportContent);
      }

      @NotNull
      @Override
      public String getDefaultFilePath() {
        final VirtualFile baseDir = project.getBaseDir();
        // For a base directory "/work/app" the default is "/work/app" plus the separator plus
        // "valgrind.xml". Without a base directory the default path is empty.
        return baseDir != null ? baseDir.getPresentableUrl() + File.separator + "valgrind.xml" : "";
      }

      @Override
      public boolean canExport() {
        return exportContent != null;
      }
    };
  }
}
