/*
 * Helpers for CMake actions: they decide whether a new CMakeLists.txt may be created and choose a
 * target name that does not clash with existing ones. Existing names come from the workspace's
 * CMake dependency files that resolve in the local file system. Only files in project content and
 * outside every profile's generation directory are kept. From each, the first argument of every
 * target-creating command found in its CMake PSI is read.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.descendantsOfType
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeFile
import com.jetbrains.cmake.psi.util.CMakePsiUtils

/**
 * Allowed only when no workspace of any kind is initialized and the guessed project directory
 * exists without a CMakeLists.txt in it.
 */
fun canCreateNewCMakeLists(project: Project): Boolean {
  if (!CidrWorkspace.getInitializedWorkspaces(project).isEmpty()) return false
  val dir = ProjectUtil.guessProjectDir(project) ?: return false
  return dir.findChild("CMakeLists.txt") == null
}

fun generateCMakeTargetName(project: Project): @NlsSafe String = getCMakeTargetNames(project).let(::generateCMakeTargetName)

@NlsSafe
fun generateCMakeTargetName(existingTargets: Set<String>): String {
  val defaultName = CLionCMakeBundle.message("cmake.actions.newTargets.defaultName")

  var deduplicatedName = defaultName
  var counter = 1
  while (deduplicatedName in existingTargets) {
    deduplicatedName = "${defaultName}${counter++}"
  }
  return deduplicatedName
}

private fun getCMakeTargetNames(project: Project): Set<String> {
  val ws = CMakeWorkspace.getInstance(project)
  val pm = PsiManager.getInstance(project)

  return ws.cMakeDependencyFiles
           .mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }
           .filter {
             // Skipping files under a generation directory keeps CMake files produced during
             // configuration from adding names.
             FileIndexFacade.getInstance(project).isInContent(it)
             && !isInConfigurationGenerationDir(it, ws)
           }
           .flatMap { vf ->
             // any dependency file that isn't a CMake file yields no names at all
             val psiFile = pm.findFile(vf) as? CMakeFile ?: return@flatMap emptySequence()
             psiFile.descendantsOfType<CMakeCommand>()
               .filter { isCMakeTargetCommand(it) }
               // the target name is the first command argument
               .mapNotNull { it.commandArguments?.argumentList?.firstOrNull()?.text }
           }
           .toSet()
}

/**
 * Strict ancestor check: true only when the file lies below, not at, some profile's generation
 * directory that exists locally.
 */
private fun isInConfigurationGenerationDir(file: VirtualFile, myCMakeWorkspace: CMakeWorkspace): Boolean =
  myCMakeWorkspace.profileInfos
    .asSequence()
    .mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it.generationDir) }
    .any { VfsUtil.isAncestor(it, file, true) }

/**
 * Nine names: add_executable and add_library, each bare or with the qt_, qt6_ or cuda_ prefix,
 * plus add_custom_target.
 */
private val CMAKE_TARGET_CMD_NAMES = listOf("qt_", "qt6_", "cuda_", "")
  .flatMap { prefix -> listOf("add_executable", "add_library")
    .map { prefix + it }
  }
  .plus(listOf("add_custom_target"))

/**
 * The command name is lower-cased first, so ADD_LIBRARY matches as well.
 */
private fun isCMakeTargetCommand(cmd: CMakeCommand) =
  StringUtil.toLowerCase(CMakePsiUtils.findCommandName(cmd)) in CMAKE_TARGET_CMD_NAMES
