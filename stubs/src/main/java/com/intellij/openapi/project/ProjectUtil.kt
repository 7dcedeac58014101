// Stand-in for the host platform's ProjectUtil (openapi.project): the project's directory, here its base directory.
@file:JvmName("ProjectUtilsKt")

package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

fun Project.guessProjectDir(): VirtualFile? = @Suppress("DEPRECATION") baseDir

object ProjectUtil {
  @JvmStatic
  fun guessProjectDir(project: Project): VirtualFile? = project.guessProjectDir()

  /** The project's modules. */
  @JvmStatic
  fun getModules(project: Project): Array<com.intellij.openapi.module.Module> = com.intellij.openapi.module.ModuleManager.getInstance(project).modules

  /** The first open project, else the default project. */
  @JvmStatic
  fun guessCurrentProject(component: javax.swing.JComponent?): Project =
    ProjectManager.getInstance().openProjects.firstOrNull() ?: ProjectManager.getInstance().defaultProject

  /** The directory of the project's data of the given kind, under the system directory. */
  @JvmStatic
  fun getProjectDataPath(project: Project, dataDirName: String): java.nio.file.Path =
    com.intellij.openapi.application.PathManager.getSystemDir().resolve("projects").resolve(project.name).resolve(dataDirName)
}
