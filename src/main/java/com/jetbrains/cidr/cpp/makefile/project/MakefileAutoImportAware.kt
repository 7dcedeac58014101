/*
 * Maps a changed path to the linked Makefile project that contains it, and lists the makefiles
 * directly inside a project path. Both methods parse strings with
 * CPPLocalPathFactory.getPathOrNull and return nothing for input it cannot parse. Both apply the
 * same regular-file-and-name test from the io package.
 */
package com.jetbrains.cidr.cpp.makefile.project

import com.intellij.openapi.externalSystem.ExternalSystemAutoImportAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.cpp.io.CPPLocalPathFactory
import com.jetbrains.cidr.cpp.io.getPathOrNull
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.io.isMakefile
import java.io.File
import java.nio.file.Path

/**
 * Provides opportunity to determine for given path is it makefile changes or not,
 * and if it is determines corresponding build system project for this path.
 */
internal class MakefileAutoImportAware : ExternalSystemAutoImportAware {
  override fun getAffectedExternalProjectPath(changedFileOrDirPath: String, project: Project): String? {
    // A directory or a file with any other name gives null here, so only changes to makefiles
    // themselves are mapped.
    val file = CPPLocalPathFactory.getPathOrNull(changedFileOrDirPath)?.takeIf(Path::isMakefile) ?: return null

    val externalProjectsPaths = MakefileUtil.linkedProjectSettings(project).mapNotNull { it.externalProjectPath }
    if (externalProjectsPaths.isEmpty()) {
      return null
    }

    // isAncestor with strict set to false also accepts a file equal to the root. When roots nest,
    // the first linked path in settings order wins.
    return externalProjectsPaths.firstOrNull {
      FileUtil.isAncestor(File(it), file.toFile(), false)
    }
  }

  override fun getAffectedExternalProjectFiles(projectPath: String?, project: Project): List<File> {
    val projectNioPath = projectPath?.let(CPPLocalPathFactory::getPathOrNull) ?: return emptyList()

    // Only the project root is searched, not its subdirectories, and names missing on disk are
    // dropped.
    return MakefileUtil.MAKEFILE_NAMES.asSequence()
      .map { projectNioPath.resolve(it) }
      .filter { it.isMakefile() }
      .map { it.toFile() }
      .toList()
  }
}
