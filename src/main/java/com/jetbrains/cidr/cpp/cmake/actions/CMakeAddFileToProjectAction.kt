/*
 * Lets the user attach selected C/C++ source and header files that lie outside the project sources
 * to CMake targets. update runs getFiles to filter the selection and hides the action when nothing
 * qualifies. actionPerformed repeats that filtering inside a read action on a coroutine, then
 * switches to the EDT to call perform. perform asks CMakeNewFileHandler for the targets and a
 * preferred one, then shows the dialog. On confirmation, the files and the chosen targets go to
 * the handler inside one undoable write command.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.ide.scratch.ScratchUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.newFile.CMakeNewFileHandler
import com.jetbrains.cidr.cpp.cmake.actions.newFile.NewFileHandler
import com.jetbrains.cidr.cpp.actions.newFile.NewFileTarget
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.daemon.OCFileScopeProvider
import com.jetbrains.cidr.lang.formatting.CidrFormattingModelBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CMakeAddFileToProjectAction : CMakeProjectAction() {

  companion object {
    private val LOG = Logger.getInstance(CMakeAddFileToProjectAction::class.java)
  }

  /**
   * Returning false keeps the action unavailable while indexes are being built, since getFiles
   * queries project indexes.
   */
  override fun isDumbAware() = false

  /**
   * update runs on a background thread, so the index and file-scope lookups in getFiles stay off
   * the EDT.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)
    val files = getFiles(e)

    if (files.isEmpty()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    // Only a single selection gets custom text. The file name is shortened with an ellipsis to
    // about 30 characters, and the full name appears only in the description.
    if (files.size == 1) {
      val file = files.first()
      e.presentation.setText(CLionCMakeBundle.message("cmake.addFileToProject.single.action.text", StringUtil.shortenPathWithEllipsis(file.name, 30)), false)
      e.presentation.description = CLionCMakeBundle.message("cmake.addFileToProject.single.action.description", file.name)
    }
  }

  /**
   * Returns an empty list when there is no project or no file array. Otherwise it keeps only
   * non-directory files whose name counts as a source or header and that are valid, have an id,
   * are not scratch files, lie outside the project sources and are not excluded. An empty result
   * hides the action in update and makes actionPerformed stop early.
   */
  internal fun getFiles(e: AnActionEvent): List<VirtualFile> {
    val project = e.project ?: return emptyList()
    val virtualFiles = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return emptyList()
    return virtualFiles
      .filter { !it.isDirectory }
      .filter { OCFileTypeHelpers.isSourceFile(it.name) || OCFileTypeHelpers.isHeaderFile(it.name) }
      .filter { isNotProjectFile(project, it) }
      .filter { !ProjectFileIndex.getInstance(project).isExcluded(it) }
  }

  // Valid, non-scratch files that lie outside the project sources
  private fun isNotProjectFile(project: Project, file: VirtualFile) =
    file.isValid && file is VirtualFileWithId && !ScratchUtil.isScratch(file) && OCFileScopeProvider.getProjectSourceLocationKind(project, file).isOutProject()

  override fun actionPerformed(e: AnActionEvent) {
    currentThreadCoroutineScope().launch {
      val project = e.project ?: return@launch
      // getFiles reads indexes, so it runs under a read action; the dialog and write command that
      // follow need the EDT.
      val files = readAction { getFiles(e) }
      if (files.isEmpty()) return@launch

      withContext(Dispatchers.EDT) {
        perform(project, files)
      }
    }
  }

  fun perform(project: Project, files: List<VirtualFile>) {
    // Targets are ranked by the first file's path only; with no ranked target, bestTarget is null.
    val currentPath = files.first().path
    val handler = CMakeNewFileHandler(project)
    val initialTargets = handler.targets
    val bestTarget = handler.bestTargets(null, currentPath).firstOrNull()

    val dialog = getDialog(project, files, initialTargets, bestTarget, handler)

    // Files are added only when the dialog is closed with OK.
    if (dialog.showAndGet()) {
      val selectedTargets = dialog.selectedTargets.get()
      addFilesToTargets(project, handler, files, selectedTargets)
    }
  }

  private fun <T : NewFileTarget> getDialog(project: Project,
                                            files: List<VirtualFile>,
                                            initialTargets: List<T>,
                                            bestTarget: T?,
                                            handler: NewFileHandler<T>): CMakeAddFileToProjectDialog<T> {
    val title = if (files.size == 1)
      CLionCMakeBundle.message("cmake.addFileToProject.single.dialog.title", StringUtil.shortenPathWithEllipsis(files.first().name, 30))
    else CLionCMakeBundle.message("cmake.addFileToProject.dialog.title")

    return CMakeAddFileToProjectDialog(project, initialTargets, bestTarget, handler, title)
  }

  @RequiresEdt
  private fun <T : NewFileTarget> addFilesToTargets(project: Project, handler: NewFileHandler<T>, files: List<VirtualFile>, targets: List<T>) {
    LOG.debug("Adding files $files, to targets $targets")
    // This request is paired with the release in the finally block, so the flag is cleared even if
    // the command throws.
    CidrFormattingModelBuilder.requestAlwaysCreateFullModel()
    try {
      WriteCommandAction.writeCommandAction(project)
        .withName(CLionCMakeBundle.message("cmake.addFileToProject.command.name"))
        .withUndoConfirmationPolicy(UndoConfirmationPolicy.REQUEST_CONFIRMATION)
        .run<RuntimeException> {
          try {
            handler.handleNewTargetFiles(targets, files)
          }
          catch (ex: Exception) {
            // Handler failures are logged rather than rethrown, so the write command still
            // completes normally.
            LOG.error(ex)
          }
        }
    }
    finally {
      CidrFormattingModelBuilder.releaseAlwaysCreateFullModel()
    }
  }
}
