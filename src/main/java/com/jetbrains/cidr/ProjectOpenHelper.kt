package com.jetbrains.cidr

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/**
 * Opens a project for the files one build system or mode supports; [openedKey] marks the projects it
 * opened and [supportedFileChecker] tells which files it supports.
 */
open class ProjectOpenHelper<T>(val openedKey: Key<T>, private val supportedFileChecker: SupportedFileChecker) {
  fun interface SupportedFileChecker {
    fun isSupportedFile(file: VirtualFile): Boolean

    fun isSupportedFile(fileName: String): Boolean = false
  }

  fun isSupportedFile(file: VirtualFile): Boolean = supportedFileChecker.isSupportedFile(file)

  @JvmName("isSupported")
  protected fun VirtualFile.isSupportedFile(): Boolean = isSupportedFile(this)

  /**
   * The project of the directory: the open one there, else the one stored there (a
   * [Project.DIRECTORY_STORE_FOLDER]) opened; null when the directory holds no project.
   */
  fun openExistingProjectInDirectory(dir: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? =
    ProjectManager.getInstance().openProjects.firstOrNull { it.basePath == dir.path }
    ?: dir.findChild(Project.DIRECTORY_STORE_FOLDER)?.let { ProjectUtil.openOrImport(dir.toNioPath(), projectToClose, forceOpenInNewFrame) }

  /**
   * The file itself when it is supported (a file or a bundle directory such as an Xcode project), or the first
   * supported child of the directory.
   */
  open fun findSupportedSubFile(file: VirtualFile): VirtualFile? =
    if (isSupportedFile(file)) file
    else if (file.isDirectory) file.children.firstOrNull { isSupportedFile(it) }
    else null

  /**
   * Opens the directory of [file] (a supported file or bundle directory), or [file] itself when it is a plain
   * directory, as a project and keeps [data] in it under [openedKey]; a [beforeOpen] that answers false closes
   * the project again and gives null.
   */
  @JvmOverloads
  fun openProject(file: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean, data: T,
                  beforeOpen: ((Project) -> Boolean)? = null): Project? {
    val projectDir = (if (file.isDirectory && !isSupportedFile(file)) file else file.parent) ?: return null
    val project = ProjectUtil.openOrImport(projectDir.toNioPath(), projectToClose, forceOpenInNewFrame) ?: return null
    project.putUserData(openedKey, data)
    if (beforeOpen != null && !beforeOpen(project)) {
      (ProjectManager.getInstance() as? ProjectManagerImpl)?.closeProject(project)
      return null
    }
    return project
  }

  /** The data the project was opened with, once: it is cleared as it is read. */
  @Suppress("UNCHECKED_CAST")
  fun <D> getAndClearFileToOpenData(project: Project): D? {
    val data = project.getUserData(openedKey)
    project.putUserData(openedKey, null)
    return data as D?
  }
}
