/*
 * Provides an action that compiles the files selected in the IDE through the project task manager.
 * update and actionPerformed share availableFiles, which keeps only files that belong to a module
 * and that some registered runner can build. update sets visibility, enabled state and a label
 * naming one file or a selection.
 */
package com.jetbrains.cidr.cpp.actions

import com.intellij.idea.ActionsBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.impl.ModuleFilesBuildTaskImpl
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.project.CidrProjectAction

/**
 * Compiles the selected files with the registered project task runners.
 * If no runner is registered, the action is hidden.
 */
class CLionCompileCurrentFileAction : CidrProjectAction(basicText()) {

  /**
   * The action quietly does nothing if there is no project, no selection, or no file any runner
   * accepts.
   */
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.getData(CommonDataKeys.PROJECT) ?: return
    val files = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return
    val availableFiles = availableFiles(project, files)
    if (availableFiles.isEmpty()) return

    // Documents are saved first so the build compiles the editor contents rather than stale files
    // on disk.
    FileDocumentManager.getInstance().saveAllDocuments()
    val projectTaskManager = ProjectTaskManager.getInstance(project)
    projectTaskManager.compile(*(availableFiles.toTypedArray()))
  }

  override fun update(event: AnActionEvent) {
    val project = event.getData(CommonDataKeys.PROJECT)
    val files = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: VirtualFile.EMPTY_ARRAY

    // Visibility depends only on whether any runner is registered, while enabling also needs at
    // least one buildable file.
    val active = !ProjectTaskRunner.EP_NAME.extensions.isEmpty()
    event.presentation.isVisible = active
    val availableFiles = availableFiles(project, files)
    event.presentation.isEnabled = active && availableFiles.isNotEmpty()
    // presentationText reads isEnabled, so it must run after isEnabled is assigned above.
    event.presentation.text = presentationText(event, availableFiles)
  }

  /**
   * Returning false keeps the action unavailable while indexing runs.
   */
  override fun isDumbAware(): Boolean = false

  /**
   * A disposed project yields an empty list, which disables the action instead of querying a dead
   * project.
   */
  private fun availableFiles(project: Project?, files: Array<VirtualFile>): List<VirtualFile> {
    if (project == null || project.isDisposed) return emptyList()

    val runners = ProjectTaskRunner.EP_NAME.extensions
    if (runners.isEmpty()) return emptyList()

    // Files outside any module map to false and are dropped; each kept file is tested as its own
    // single-file build task.
    return files.filter { file ->
      ProjectFileIndex.SERVICE.getInstance(project).getModuleForFile(file, false)?.let { module ->
        val task = ModuleFilesBuildTaskImpl(module, false, file)
        runners.any { runner -> runner.canRun(project, task) }
      } ?: false
    }
  }

  companion object {
    @NlsActions.ActionText
    fun basicText(): String = ActionsBundle.actionText("CompileFile")

    @NlsActions.ActionText
    private fun presentationText(event: AnActionEvent?, files: List<VirtualFile>): String {
      // A disabled or missing presentation always gets the bare label, whatever the file count.
      return if (event?.presentation?.isEnabled != true) {
        basicText()
      }
      else when(files.size) {
        0 -> basicText()
        // A single file's name is shortened to 23 characters with an ellipsis and quoted after the
        // base label.
        1 -> basicText() + " '${StringUtil.shortenPathWithEllipsis(files[0].name, 23)}'"
        else -> basicText() + " " + CLionExecutionBundle.message("cpp.compileCurrentFile.action.selectedFiles.description")
      }
    }
  }
}
