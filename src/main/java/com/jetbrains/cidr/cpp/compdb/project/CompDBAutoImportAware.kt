/*
 * Connects auto-import to compile_commands.json. A change to that file maps to the linked project
 * whose path contains it, and each project is watched through that single file at its root.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import java.io.File

class CompDBAutoImportAware : ExternalSystemAutoImportAware {
  override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? {
    val file = File(changedFileOrDirPath)

    // Directories and other file names never trigger a reimport.
    if (file.name != "compile_commands.json" || file.isDirectory) return null

    val externalProjectsPaths = CompDBUtil.linkedProjectSettings(project).mapNotNull { it.externalProjectPath }

    if (externalProjectsPaths.isEmpty()) return null

    // The check is non-strict, and the first linked path that is an ancestor of the file wins.
    return externalProjectsPaths.firstOrNull { projectPath ->
      FileUtil.isAncestor(File(projectPath), file, false)
    }
  }

  override fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): List<File> {
    val file = File(projectPath, "compile_commands.json")
    // Returns an empty list when the file is missing or is a directory.
    return if (file.exists() && !file.isDirectory) listOf(file) else ContainerUtil.emptyList()
  }
}
