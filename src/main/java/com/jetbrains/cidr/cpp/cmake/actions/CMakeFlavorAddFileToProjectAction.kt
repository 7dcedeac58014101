/*
 * Offers, for a given CMake flavor, to add selected C/C++ source or header files that lie outside
 * the project to CMake targets. Update and actionPerformed share one filter that keeps only such
 * files; when that filter leaves nothing, the action is hidden. On invocation the filter runs
 * again under a read action in a coroutine, then on the EDT a dialog lists the handler's targets
 * with a best guess preselected. The chosen targets receive the files inside one undoable write
 * command.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.ide.scratch.ScratchUtil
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
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeFlavor
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.daemon.OCFileScopeProvider
import com.jetbrains.cidr.lang.formatting.CidrFormattingModelBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CMakeFlavorAddFileToProjectAction(
  protected val flavor: CMakeFlavor
) : CMakeProjectAction() {
  /**
   * Menu text and description name the flavor's project type.
   */
  init {
    templatePresentation.text = CLionCMakeBundle.message("cmake.action.addFileToProject.text", flavor.projectType)
    templatePresentation.description = CLionCMakeBundle.message("cmake.action.addFileToProject.description", flavor.projectType)
  }

  /**
   * Not dumb-aware, so the platform keeps the action unavailable while indexes are being built.
   */
  override fun isDumbAware() = false

  override fun update(e: AnActionEvent) {
    super.update(e)
    val files = getFiles(e)
    if (files.isEmpty()) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // With several files the template text set in init stays; only a single file gets its name in
    // the text, shortened with an ellipsis once it exceeds 30 characters.
    if (files.size == 1) {
      val file = files.first()
      // The false argument stops characters in the file name from being read as mnemonic markers.
      e.presentation.setText(
        CLionCMakeBundle.message(
          "cmake.action.addFileToProject.single.text",
          StringUtil.shortenPathWithEllipsis(file.name, 30),
          flavor.projectType
        ),
        false
      )
      e.presentation.description = CLionCMakeBundle.message(
        "cmake.action.addFileToProject.single.description",
        file.name,
        flavor.projectType
      )
    }
  }

  /**
   * Keeps a selected entry only when it is not a directory, has a source or header name, passes
   * isNotProjectFile and is not excluded. For example, a.cpp outside the project plus notes.txt
   * yields only a.cpp. A missing project or file array yields an empty list.
   */
  private fun getFiles(e: AnActionEvent): List<VirtualFile> {
    val project = e.project ?: return emptyList()
    val data = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return emptyList()
    return data
      .filter { !it.isDirectory }
      .filter{ OCFileTypeHelpers.isSourceFile(it.name) || OCFileTypeHelpers.isHeaderFile(it.name) }
      .filter{ isNotProjectFile(project, it)  }
      .filter{ !ProjectFileIndex.getInstance(project).isExcluded(it)  }
      .toList()
  }

  /**
   * Requires a valid file that has an ID and is not a scratch file, and whose source location kind
   * for the project is out of project.
   */
  private fun isNotProjectFile(project: Project, file: VirtualFile) =
    file.isValid && file is VirtualFileWithId && !ScratchUtil.isScratch(file) && OCFileScopeProvider.getProjectSourceLocationKind(project, file).isOutProject()

  override fun actionPerformed(e: AnActionEvent) {
    currentThreadCoroutineScope().launch {
      val project = e.project ?: return@launch
      val files = readAction {
        getFiles(e)
      }
      // An empty filter result at this point means nothing is shown and no dialog opens.
      if (files.isEmpty()) return@launch
      withContext(Dispatchers.EDT) {
        perform(project, files)
      }
    }
  }

  /**
   * Only the first file's path is used to pick the preselected target, so with several files the
   * guess follows the first one. If the dialog is cancelled, nothing is changed.
   */
  fun perform(project: Project, files: List<VirtualFile>) {
    val currentPath = files.first().path
    val handler = CMakeNewFileHandler(project)
    val initialTargets = handler.targets
    // Takes the first of the ranked targets, or null when none is found, so the dialog may open
    // with no preselection.
    val bestTarget = handler.bestTargets(null, currentPath).firstOrNull()
    val dialog = getDialog(project, files, initialTargets, bestTarget, handler)
    if (dialog.showAndGet()) {
      val targets = dialog.selectedTargets.get()
      addFilesToTargets(project, handler, files, targets)
    }
  }

  private fun <T : NewFileTarget> getDialog(
    project: Project,
    files: List<VirtualFile>,
    initialTargets: List<T>,
    bestTarget: T?,
    handler: NewFileHandler<T>
  ): CMakeAddFileToProjectDialog<T> {
    val title = if (files.size == 1)
      CLionCMakeBundle.message(
        "cmake.addFileToProject.single.dialog.title",
        StringUtil.shortenPathWithEllipsis(files.first().name, 30),
        flavor.projectType
      )
    else
      CLionCMakeBundle.message("cmake.addFileToProject.dialog.title", flavor.projectType)
    return CMakeAddFileToProjectDialog(project, initialTargets, bestTarget, handler, title)
  }

  @RequiresEdt
  private fun <T : NewFileTarget> addFilesToTargets(
    project: Project,
    handler: NewFileHandler<T>,
    files: List<VirtualFile>,
    targets: List<T>
  ) {
    LOG.debug("Adding files $files, to targets $targets")
    // The full-model request is paired with the release in finally, so it is dropped even when the
    // write command throws.
    CidrFormattingModelBuilder.requestAlwaysCreateFullModel()
    try {
      WriteCommandAction.writeCommandAction(project)
        .withName(CLionCMakeBundle.message("cmake.addFileToProject.command.name", flavor.projectType))
        .withUndoConfirmationPolicy(UndoConfirmationPolicy.REQUEST_CONFIRMATION)
        .run<Throwable> {
          // Errors from the handler are logged and not rethrown, so the command finishes and the
          // release still runs.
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
    private val LOG = Logger.getInstance(CMakeFlavorAddFileToProjectAction::class.java)
  }
}
