/*
 * Defines the compilation-database system id and file-name constants, plus helpers built on the
 * project's linked settings. The helpers find database files, link a directory as a new project
 * and mark projects dirty for re-import. Every lookup goes through linkedProjectSettings, which
 * casts each linked entry to CompDBProjectSettings. linkCompDBProject links first and marks the
 * path dirty afterwards, so a directory that is already linked is simply queued again.
 */
package com.jetbrains.cidr.cpp.compdb

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.compdb.settings.CompDBProjectSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDBSettings
import java.io.File

/**
 * The display name comes from the message bundle; the string "CompDB" is the id itself.
 */
val ID: ProjectSystemId = ProjectSystemId("CompDB", CompDBBundle.message("external.system.name"))

const val COMP_DB_FILE = "compile_commands.json"
const val COMP_DB_MSVC_FILE = "compile_commands.msvc.json"
const val COMP_DB_DEFAULT_TARGET_NAME = "COMPDB_DEFAULT"
const val COMP_DB_DEFAULT_CONFIGURATION_NAME = "COMPDB_DEFAULT"

internal object CompDBUtil {

  /**
   * The comparison ignores case, so COMPILE_COMMANDS.JSON matches, but compile_commands.msvc.json
   * does not.
   */
  fun isCompDBFile(file: VirtualFile?) =
    file != null && !file.isDirectory && StringUtil.equalsIgnoreCase(file.name, "compile_commands.json")

  fun isCompDBProject(project: Project) = linkedProjectSettings(project).isNotEmpty()

  /**
   * Entries with a null path are dropped. The false flag skips a VFS refresh, so a file that
   * exists on disk but is not yet known to the VFS is also dropped.
   */
  fun findDatabaseFiles(project: Project) =
    linkedProjectSettings(project)
      .mapNotNull { it.externalProjectPath }
      .mapNotNull { VfsUtil.findFileByIoFile(File(it, "compile_commands.json"), false) }

  /**
   * Follows the order of the linked settings and gives null when none resolves.
   */
  fun findDatabaseFile(project: Project) = findDatabaseFiles(project).firstOrNull()

  /**
   * Links the compilation database project in [projectDir] (the directory holding
   * compile_commands.json), unless it is linked already, and marks it for import.
   */
  fun linkCompDBProject(project: Project, projectDir: VirtualFile) {
    val settings = CompDBSettings.getInstance(project)
    // The path check keeps the same directory from being linked twice.
    if (settings.getLinkedProjectSettings(projectDir.path) == null) {
      settings.linkProject(CompDBProjectSettings.default().apply { externalProjectPath = projectDir.path })
    }
    markProjectDirty(project, projectDir.path)
  }

  fun markProjectDirty(project: Project, projectPath: String) {
    ExternalProjectsManager.getInstance(project).externalProjectsWatcher.markDirty(projectPath)
  }

  /**
   * Does nothing when no project is linked.
   */
  fun markAllCompDBProjectsDirty(project: Project) {
    linkedProjectSettings(project).forEach {
      ExternalProjectsManager.getInstance(project).externalProjectsWatcher.markDirty(it.externalProjectPath)
    }
  }

  /**
   * The cast throws if any linked entry is not a CompDBProjectSettings.
   */
  fun linkedProjectSettings(project: Project): Collection<CompDBProjectSettings> =
    CompDBSettings.getInstance(project).linkedProjectsSettings.map { it as CompDBProjectSettings }
}
