/*
 * Action that lets the user pick a build file below a root directory, then links the directory
 * that holds it as a project. Subclasses decide which files count as build files and how linking
 * works. The chooser asks isBuildFile so that only matching files can be selected, and linkProject
 * receives the directory of the chosen entry.
 */
package com.jetbrains.cidr.cpp.external.system.project.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vfs.VirtualFile

abstract class SelectAndLoadProjectActionBase(private val project: Project,
                                              private val rootDirectory: VirtualFile,
                                              @NlsActions.ActionText text: String) : AnAction() {
  init {
    templatePresentation.setText(text, false)
  }

  abstract fun isBuildFile(file: VirtualFile): Boolean

  abstract fun linkProject(project: Project, rootDirectory: VirtualFile)

  override fun actionPerformed(e: AnActionEvent) {
    val descriptor = object : FileChooserDescriptor(true, false, false, false, false, false) {
      override fun isFileSelectable(file: VirtualFile?): Boolean {
        return file != null && isBuildFile(file)
      }
    }
    FileChooser.chooseFile(descriptor, project, rootDirectory) { selectedFile ->
      val file = if (selectedFile.isDirectory) selectedFile else selectedFile.parent
      linkProject(project, file!!)
    }
  }
}
