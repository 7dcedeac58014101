/*
 * Holds actions of the Meson tool window's toolbar. The open-build-file action looks up
 * meson.build in the linked project's directory each time it is updated or performed. It is
 * therefore disabled while the workspace is not linked or the file cannot be found.
 */
package com.jetbrains.cidr.meson.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.meson.MesonUtil
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.actions.MesonOpenSettingsAction
import com.jetbrains.cidr.meson.bundle.MesonBundle

/** The settings page of the Meson projects, opened from the tool window's toolbar. */
internal typealias ShowMesonExternalSettingsAction = MesonOpenSettingsAction

/**
 * Opens the meson.build of the linked Meson project in an editor.
 */
internal class OpenMesonBuildFileAction(private val project: Project) :
  DumbAwareAction(MesonBundle.message("toolwindow.action.open.meson.build.text"), null, AllIcons.Actions.MenuOpen) {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = findMesonBuild() != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Looked up again rather than trusting update, since the file can change between the two;
    // nothing happens when it is gone.
    val file = findMesonBuild() ?: return
    FileEditorManager.getInstance(project).openFile(file, true)
  }

  /**
   * Null when the workspace is not linked, or when no meson.build is found directly under its
   * projectPath.
   */
  private fun findMesonBuild() =
    MesonWorkspace.getInstance(project).takeIf { it.isLinked }?.let {
      LocalFileSystem.getInstance().findFileByNioFile(it.projectPath.resolve(MesonUtil.MESON_BUILD_FILE_NAME))
    }
}
