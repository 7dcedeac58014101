/*
 * Offers an action that adds selected C/C++ source and header files, which the project does not
 * yet treat as its own, to CMake targets. One filter in getFiles serves both steps. It lets update
 * hide the action when nothing qualifies, or name the file when exactly one does, and it gives
 * actionPerformed its list. perform asks a CMakeNewFileHandler for every target and a suggested
 * one, then shows a selection dialog. On confirmation, the handler writes the changes inside one
 * undoable write command, while the formatter is told to build full models.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.stream
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.newFile.CMakeNewFileHandler
import com.jetbrains.cidr.cpp.cmake.actions.newFile.NewFileHandler
import com.jetbrains.cidr.cpp.cmake.actions.newFile.NewFileTarget
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.daemon.OCFileWideHighlighter
import com.jetbrains.cidr.lang.formatting.CidrFormattingModelBuilder

class CMakeAddFileToProjectAction : CMakeProjectAction(
  CLionCMakeBundle.messagePointer("cmake.addFileToProject.action.text"),
  CLionCMakeBundle.messagePointer("cmake.addFileToProject.action.description"),
  null
) {
  /**
   * Returning false keeps the action unavailable while the IDE is indexing (dumb mode).
   */
  override fun isDumbAware(): Boolean {
    return false
  }

  /**
   * update runs on a background thread, so the per-file project and index checks in getFiles do
   * not block the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)

    val selectedFiles = getFiles(e)
    if (selectedFiles.isEmpty()) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    if (selectedFiles.size == 1) {
      val file = selectedFiles.first()
      // Long names are shortened to 30 characters with an ellipsis for the menu text, while the
      // description keeps the full name.
      e.presentation.text = CLionCMakeBundle.message("cmake.addFileToProject.single.action.text", StringUtil.shortenPathWithEllipsis(file.name, 30))
      e.presentation.setDescription(CLionCMakeBundle.message("cmake.addFileToProject.single.action.description", file.name))
    }
  }

  // Selected C/C++ source or header files that are not yet part of the project and not excluded
  private fun getFiles(e: AnActionEvent): List<VirtualFile> {
    val project = e.project ?: return emptyList()
    // With no file array in the data context, the list is empty and update hides the action.
    val filterFiles = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)?.stream() ?: return emptyList()

    return filterFiles
      .filter { !it.isDirectory }
      .filter { OCFileTypeHelpers.isSourceFile(it.name) || OCFileTypeHelpers.isHeaderFile(it.name) }
      .filter { !OCFileWideHighlighter.isProjectFile(project, it) }
      .filter { !ProjectFileIndex.getInstance(project).isExcluded(it) }
      .toList()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val files = getFiles(e)
    if (files.isEmpty()) return
    perform(project, files)
  }

  fun perform(
    project: Project,
    files: List<VirtualFile>
  ) {
    // Only the first file's path seeds the suggested target, so with files from several
    // directories the rest do not affect the preselection.
    val path = files.first().path
    val handler = CMakeNewFileHandler(project)
    val initialTargets = handler.getTargets()
    val bestTarget = handler.bestTargets(null, path).firstOrNull()

    val dialog = getDialog(project, files, initialTargets, bestTarget, handler)
    // Cancelling the dialog returns without touching the project.
    if (dialog.showAndGet()) {
      val selectedTargets = dialog.selectedTargets.get()
      addFilesToTargets(project, handler, files, selectedTargets)
    }
  }

  private fun <T : NewFileTarget> getDialog(project: Project, files: List<VirtualFile>, initialTargets: List<T>, bestTarget: T?, handler: NewFileHandler<T>): CMakeAddFileToProjectDialog<T> {
    val title = if (files.size == 1) {
      CLionCMakeBundle.message("cmake.addFileToProject.single.dialog.title", StringUtil.shortenPathWithEllipsis(files.first().name, 30))
    } else {
      CLionCMakeBundle.message("cmake.addFileToProject.dialog.title")
    }

    return CMakeAddFileToProjectDialog(project, initialTargets, bestTarget, handler, title)
  }

  @RequiresEdt
  private fun <T : NewFileTarget> addFilesToTargets(project: Project, handler: NewFileHandler<T>, files: List<VirtualFile>, targets: List<T>) {
    LOG.debug("Adding files $files, to targets $targets")
    // This request is paired with the release in the finally block, so it is undone even if the
    // write command throws.
    CidrFormattingModelBuilder.requestAlwaysCreateFullModel()
    try {
      WriteCommandAction.writeCommandAction(project)
        .withName(CLionCMakeBundle.message("cmake.addFileToProject.command.name"))
        .withUndoConfirmationPolicy(UndoConfirmationPolicy.REQUEST_CONFIRMATION)
        .run<Throwable> {
          try {
            handler.handleNewTargetFiles(targets, files)
          } catch (ex: Exception) {
            LOG.error(ex)
          }
        }
    } finally {
      CidrFormattingModelBuilder.releaseAlwaysCreateFullModel()
    }
  }

  companion object {
    private val LOG = Logger.getInstance(CMakeAddFileToProjectAction::class.java)
  }

}
