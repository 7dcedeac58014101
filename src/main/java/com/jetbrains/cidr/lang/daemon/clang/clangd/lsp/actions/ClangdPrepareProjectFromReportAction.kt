package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import java.io.File
import java.util.zip.ZipFile

/**
 * Asks for a clangd report .zip, a directory and a project name, and extracts the report into a
 * folder of that name in the directory, where it can be opened as a project.
 */
class ClangdPrepareProjectFromReportAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val dialog = ClangdPrepareProjectFromReportDialog(project)
    if (dialog.showAndGet()) {
      prepareProject(dialog)
    }
  }

  /**
   * Returns the project folder. Entries keep their paths inside it; one that would land outside it
   * is refused.
   */
  internal fun prepareProject(dialog: ClangdPrepareProjectFromReportDialog): File {
    val projectDir = File(dialog.extractPath, dialog.projectName).canonicalFile
    ZipFile(dialog.reportPath).use { zip ->
      for (entry in zip.entries()) {
        val target = File(projectDir, entry.name).canonicalFile
        require(target.toPath().startsWith(projectDir.toPath())) { "Report entry outside the project: ${entry.name}" }
        if (entry.isDirectory) {
          target.mkdirs()
        }
        else {
          target.parentFile.mkdirs()
          zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
        }
      }
    }
    return projectDir
  }
}
