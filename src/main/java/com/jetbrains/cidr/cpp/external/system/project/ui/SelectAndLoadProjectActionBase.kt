/*
 * Lets the user pick a build file, starting at a given root directory, and passes the directory
 * that contains it to the subclass's linking step.
 */
package com.jetbrains.cidr.cpp.external.system.project.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vfs.VirtualFile

abstract class SelectAndLoadProjectActionBase(
  private val project: Project,
  private val rootDirectory: VirtualFile,
  text: @NlsActions.ActionText String,
) : AnAction(text) {
  abstract fun isBuildFile(file: VirtualFile): Boolean
  abstract fun linkProject(project: Project, rootDirectory: VirtualFile)

  override fun actionPerformed(e: AnActionEvent) {
    // Only the first flag, choosing files, is enabled; folders, jars and multiple selection are
    // off.
    val descriptor = object : FileChooserDescriptor(
      true, false, false,
      false, false, false
    ) {
      override fun isFileSelectable(file: VirtualFile?): Boolean {
        if (file == null) return false
        return isBuildFile(file)
      }
    }
    FileChooser.chooseFile(descriptor, project, rootDirectory){ selectedFile ->
      val file = if (selectedFile.isDirectory) selectedFile else selectedFile.parent!!
      linkProject(project, file)
    }
  }
}
