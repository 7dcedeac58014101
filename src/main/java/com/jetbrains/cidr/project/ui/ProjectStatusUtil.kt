@file:JvmName("ProjectStatusUtil")

package com.jetbrains.cidr.project.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.project.ui.notifications.ProjectNotification
import com.jetbrains.cidr.project.ui.widget.WidgetStatus

/**
 * An editor notification says what the widget says: same status, same text.
 */
fun WidgetStatus?.convertStatus(): ProjectNotification? = this?.let { ProjectNotification(it.status, it.text) }

/**
 * A file is external when it lies outside the project directory; a project opened on a single
 * file has no directory the file lies strictly under.
 */
fun isExternalFileOrSingleFile(project: Project, file: VirtualFile): Boolean {
  val projectDir = project.guessProjectDir() ?: return true
  return !VfsUtilCore.isAncestor(projectDir, file, true)
}

/**
 * C-family sources and headers are the files a project model knows about.
 */
@JvmName("isProjectAwareFileOf")
fun isProjectAwareFile(file: VirtualFile, project: Project): Boolean = file.isProjectAwareFile(project)

fun VirtualFile.isProjectAwareFile(project: Project): Boolean =
  !isDirectory && (OCFileTypeHelpers.isSourceFile(name) || OCFileTypeHelpers.isHeaderFile(name))
