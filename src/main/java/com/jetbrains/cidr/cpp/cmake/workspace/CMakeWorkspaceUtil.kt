/*
 * Covers three CMake workspace tasks: checking whether any dependency file enables the standard
 * C++ module, building a CMake PSI file for a file or document, and deleting files while reporting
 * failures. The module check resolves each CMake-extension file through the VFS and then scans its
 * set-style commands under a read action. The two createOrGetCMakeFile overloads reuse existing
 * in-memory state when it matches and otherwise parse fresh text. Deletion goes through the
 * suspend function, and the blocking wrapper delegates to it.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.descendantsOfType
import com.intellij.util.ExceptionUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.cidr.cpp.cmake.CMakeCoroutinesHelper
import com.jetbrains.cidr.cpp.cmake.MachinePath
import com.jetbrains.cmake.CMakeListsFileType
import com.jetbrains.cmake.completion.contributors.providers.CMakeStandardCommands
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeElementFactory
import com.jetbrains.cmake.psi.CMakeFile
import com.jetbrains.cmake.psi.util.CMakePsiUtils
import org.jetbrains.annotations.ApiStatus
import java.io.File
import java.io.IOException
import java.lang.invoke.MethodHandles
import java.nio.file.AccessDeniedException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CancellationException

/**
 * Logger keyed by the class that encloses these top-level functions, found through the
 * method-handle lookup.
 */
private val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())

/**
 * Returns true as soon as one file with a CMake extension holds a set, set_property or
 * set_target_properties command that turns CXX_MODULE_STD on; other files are skipped without
 * being read.
 */
fun isAutoSTDModuleSearchPathsEnabled(project: Project, dependencyFiles: Set<File>): Boolean {
  val cMakeExtensions = CMakeListsFileType.getAllExtensions().toSet()
  return runBlockingCancellable {
    dependencyFiles
      .any { file ->
        if (file.extension !in cMakeExtensions) return@any false
        val path = file.toPath()
        val vfsManager = VirtualFileManager.getInstance()
        // When the VFS does not know the path yet, it is refreshed from disk so that files created
        // outside the IDE can still be found.
        val vf = readAction { vfsManager.findFileByNioPath(path) } ?: vfsManager.refreshAndFindFileByNioPath(path)
        readAction {
          // A missing, invalid or non-CMake file only gives false for itself, and the scan goes on
          // to the next file.
          if (vf == null || !vf.isValid) return@readAction false
          val psiFile = PsiManager.getInstance(project).findFile(vf) as? CMakeFile ?: return@readAction false
          if (!psiFile.isValid) return@readAction false
          psiFile.descendantsOfType<CMakeCommand>()
            .filter {
              CMakePsiUtils.isCommand(it, CMakeStandardCommands.SET_COMMAND_NAME)
              || CMakePsiUtils.isCommand(it, CMakeStandardCommands.SET_PROPERTY_COMMAND_NAME)
              || CMakePsiUtils.isCommand(it, CMakeStandardCommands.SET_TARGET_PROPERTIES)
            }
            .any {
              val arguments = it.cMakeArgumentList ?: return@any false

              when {
                CMakePsiUtils.isCommand(it, CMakeStandardCommands.SET_COMMAND_NAME) -> {
                  // The first argument must name the variable and the second holds its value:
                  // set(CMAKE_CXX_MODULE_STD ON) gives true, while set(CMAKE_CXX_MODULE_STD OFF)
                  // gives false.
                  arguments.getOrNull(0)?.text == "CMAKE_CXX_MODULE_STD" && arguments.getOrNull(1)?.text.isCMakeTrue()
                }

                CMakePsiUtils.isCommand(it, CMakeStandardCommands.SET_PROPERTY_COMMAND_NAME) -> {
                  val idxPropKeyword = arguments.indexOfFirst { a -> a.text == "PROPERTY" }
                  val idxCxxModuleStd = arguments.indexOfFirst { a -> a.text == "CXX_MODULE_STD" }
                  // CXX_MODULE_STD must come right after PROPERTY: in set_property(TARGET app
                  // PROPERTY CXX_MODULE_STD 1), PROPERTY is at index 2 and CXX_MODULE_STD at index
                  // 3, so the value "1" at index 4 is tested.
                  idxCxxModuleStd >= 0 && idxPropKeyword + 1 == idxCxxModuleStd && arguments.getOrNull(idxCxxModuleStd + 1)?.text.isCMakeTrue()
                }

                CMakePsiUtils.isCommand(it, CMakeStandardCommands.SET_TARGET_PROPERTIES) -> {
                  val idxPropKeyword = arguments.indexOfFirst { a -> a.text == "PROPERTIES" }
                  val idxCxxModuleStd = arguments.indexOfFirst { a -> a.text == "CXX_MODULE_STD" }
                  // Here CXX_MODULE_STD may appear anywhere after PROPERTIES: in
                  // set_target_properties(app PROPERTIES CXX_STANDARD 23 CXX_MODULE_STD ON),
                  // PROPERTIES is at index 1 and CXX_MODULE_STD at index 4, so "ON" is read. If
                  // PROPERTIES is absent, its index is -1, which passes this check.
                  idxCxxModuleStd >= 0 && idxPropKeyword < idxCxxModuleStd && arguments.getOrNull(idxCxxModuleStd + 1)?.text.isCMakeTrue()
                }
                else -> false
              }
            }
        }
      }
  }
}


/**
 * A null string gives false; only an exact "1", or ON or TRUE in any letter case, counts as true.
 */
private fun String?.isCMakeTrue(): Boolean {
  val str = this
  return str == "1" || str.equals("ON", ignoreCase = true) || str.equals("TRUE", ignoreCase = true)
}

// should be called under ReadAction
@RequiresReadLock(generateAssertion = false)
fun createOrGetCMakeFile(project: Project, file: VirtualFile): PsiFile? {
  val saved = FileDocumentManager.getInstance().getCachedDocument(file)
  // The cached document is used only while its stamp equals the file's, that is, while it still
  // matches what the VFS holds.
  if (saved != null && saved.modificationStamp == file.modificationStamp) {
    return createOrGetCMakeFile(project, saved)
  }
  try {
    return CMakeElementFactory.createFile(project, VfsUtilCore.loadText(file))
  } catch (e: IOException) {
    // Unreadable file content gives null instead of throwing.
    return null
  }
}

private fun getPsiFile(project: Project, document: Document): PsiFile? {
  val psiDocumentManager = PsiDocumentManager.getInstance(project)
  // A cached PSI file is returned only for a committed document, because an uncommitted one can
  // differ from the text; a null result makes the caller reparse document.text.
  return if (psiDocumentManager.isCommitted(document)) psiDocumentManager.getCachedPsiFile(document) else null
}

// should be called under ReadAction
@RequiresReadLock(generateAssertion = false)
fun createOrGetCMakeFile(project: Project, document: Document): PsiFile {
  val saved = getPsiFile(project, document)
  if (saved != null) return saved
  return CMakeElementFactory.createFile(project, document.text)
}

@ApiStatus.Internal
@Deprecated("Use suspend version instead.")
fun deleteFilesWithExceptionHandling(
  project: Project,
  notificationConfig: DeletionNotificationConfig?,
  filesToDelete: List<MachinePath>,
) {
  // Blocks the calling thread until the suspend version finishes.
  runBlockingCancellable { deleteFilesWithExceptionHandlingSuspend(project, notificationConfig, filesToDelete) }
}

@ApiStatus.Internal
suspend fun deleteFilesWithExceptionHandlingSuspend(
  project: Project,
  notificationConfig: DeletionNotificationConfig?,
  filesToDelete: List<MachinePath>,
) {
  try {
    CMakeCoroutinesHelper.removeFilesSuspend(filesToDelete)
  } catch (e: Exception) {
    // Cancellation is rethrown so that it is neither logged nor reported as a deletion failure.
    if (e is CancellationException) throw e
    LOG.warn(e)
    val rootCause = ExceptionUtil.getRootCause(e)

    // A file that is already gone counts as deleted: it is logged, but no notification is shown.
    if (rootCause is NoSuchFileException) {
      return
    }

    // Without a config, failures are only logged.
    val notificationConfig = notificationConfig ?: return
    val notification = NotificationGroupManager.getInstance().getNotificationGroup(notificationConfig.notificationGroupId)
      .createNotification(notificationConfig.notificationMessage, NotificationType.WARNING)

    // The subtitle is set only when the root cause is access denied and the config provides a
    // subtitle.
    if (rootCause is AccessDeniedException && notificationConfig.accessDeniedSubtitle != null) {
      notification.setSubtitle(notificationConfig.accessDeniedSubtitle)
    }

    notification.notify(project)
  }
}
