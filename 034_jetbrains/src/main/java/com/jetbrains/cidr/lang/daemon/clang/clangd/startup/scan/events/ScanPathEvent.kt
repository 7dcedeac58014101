/*
 * Keeps the clang-tidy file list and the C++20 module state inherited from ClangScanEvent in step
 * with one virtual file system event. doScan picks the handling by event kind: a delete removes
 * the path, a create or copy adds the file, and a move or path-changing rename removes the old
 * path, then adds the new file. Adding a directory walks its regular files, but only if the
 * directory belongs to the project. Module changes then rebuild the module map once, and directory
 * create, delete or rename events also notify a started language service when the registry key is
 * on.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.openapi.vfs.newvfs.impl.VirtualDirectoryImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.startup.ClangTraverseUtil
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil
import kotlin.jvm.internal.Ref
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.annotations.TestOnly

class ScanPathEvent(
  private val event: VFileEvent,
  project: Project
) : ClangScanEvent(project) {
  /**
   * Holds the created file, or the deleted file unless it is a VirtualDirectoryImpl; any other
   * event kind gives null.
   */
  @TestOnly val changedFile = when (event) {
    is VFileCreateEvent -> event.file
    is VFileDeleteEvent -> if (event.file is VirtualDirectoryImpl) null else event.file
    else -> null
  }

  override suspend fun doScan() {
    // An event with no file ends the scan before any state or the module map is touched.
    val file = event.file ?: return
    var changed = false
    // old folder url to new folder url, empty when absent
    var changedFolder: Pair<String, String>? = null
    when (event) {
      is VFileDeleteEvent -> {
        if (file.isDirectory) changedFolder = Pair(file.url, "")
        changed = processFileOrDirectoryRemove(file.path, file.isDirectory)
      }
      is VFileMoveEvent -> changed = processFileOrDirectoryMove(event.oldPath, file)
      is VFilePropertyChangeEvent -> {
        // The old folder URL is built from the old path with the new file's file system protocol,
        // so both URLs of the pair share one scheme.
        if (event.isRename && event.file.isDirectory) {
          val oldFolderUrl = VirtualFileManager.constructUrl(file.fileSystem.protocol, event.oldPath)
          changedFolder = Pair(oldFolderUrl, file.url)
        }
        // Only a name change that really alters the path is handled as a move; other property
        // changes leave changed false.
        if (event.oldPath != file.path && event.propertyName == VirtualFile.PROP_NAME)
          changed = processFileOrDirectoryMove(event.oldPath, file)
      }
      is VFileCreateEvent -> {
        if (file.isDirectory) changedFolder = Pair("", file.url)
        changed = processFileOrDirectoryAdd(file)
      }
      is VFileCopyEvent -> {
        // If the copy cannot be found, doScan returns here, skipping both the module map update
        // and the folder notification.
        changed = processFileOrDirectoryAdd(event.findCreatedFile() ?: return)
      }
    }

    if (changed)
      CppModulesStateUtil.updateModuleMap(myModulesState, project)
    // The folder notification needs both a directory event and the registry flag; the module map
    // update does not depend on either.
    if (changedFolder != null && Registry.`is`("clion.search.header.paths"))
      updateFolder(changedFolder)
  }

  private suspend fun updateFolder(folder: Pair<String, String>) {
    checkCanceled()
    val provider = ClangLanguageServiceProvider.getProvider(project) ?: return
    // Without a provider or a started service the folder change is dropped, not queued.
    val service = provider.ifStarted ?: return
    service.notifyFolderChanged(folder.first, folder.second)
  }

  private fun processFileOrDirectoryRemove(oldPath: String, isDirectory: Boolean): Boolean {
    tryDeleteClangTidyFiles(oldPath, isDirectory)
    // Clang-tidy removal runs every time, but only the module removal decides whether the module
    // map must be rebuilt.
    return tryDeleteCppModules(oldPath, isDirectory)
  }

  private suspend fun processFileOrDirectoryAdd(file: VirtualFile): Boolean {
    if (!file.isValid) return false
    val filePath = file.toNioPath()

    if (!file.isDirectory) {
      tryAddClangTidyFile(filePath)
      return tryAddCppModule(filePath)
    }

    // Project membership is read inside a read action; a directory outside the project adds no
    // clang-tidy files and no modules.
    val isInProject = readAction {
      ProjectFileIndex.getInstance(project).isInProject(file)
    }
    if (!isInProject) return false
    val hasChanges = Ref.BooleanRef()
    // The callback returns true for every entry so the walk goes on, while checkCanceled lets it
    // stop when the job is cancelled.
    ClangTraverseUtil.traverseFiles(filePath, true, false) {
      checkCanceled()
      if (Files.isRegularFile(it)) {
        tryAddClangTidyFile(it)
        // Only module additions count as changes; clang-tidy additions never set the flag.
        if (tryAddCppModule(it)) hasChanges.element = true

      }
      true
    }
    return hasChanges.element
  }

  private suspend fun processFileOrDirectoryMove(oldPath: String, file: VirtualFile): Boolean {
    val removed = processFileOrDirectoryRemove(oldPath, file.isDirectory)
    // The add is on the left of the OR, so it always runs; the earlier removal result is just
    // folded in.
    return processFileOrDirectoryAdd(file) || removed
  }

  private fun tryDeleteCppModules(oldPath: String, isDirectory: Boolean): Boolean {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return false
    // An exact module path wins; the directory removal is tried only when the path itself is not a
    // module.
    if (myModulesState.hasCppModule(oldPath)) {
      myModulesState.removeCppModuleByPath(oldPath)
      return true
    }
    if (isDirectory && myModulesState.dirContainsCppModule(oldPath)) {
      myModulesState.removeCppModulesInDir(oldPath)
      return true
    }
    return false
  }

  private fun tryDeleteClangTidyFiles(oldPath: String, isDirectory: Boolean) {
    val file = Paths.get(oldPath)

    if (!isDirectory && CommonClangTidyUtil.isClangTidyFile(file)) {
      myClangTidyFilesState.removeClangTidyFile(file.toFile())
    }
    else {
      // Path.startsWith compares whole name parts, so a tracked /a/bc/.clang-tidy is not removed
      // for the path /a/b.
      for (clangTidyFile in myClangTidyFilesState.clangTidyFiles) {
        if (clangTidyFile.toPath().startsWith(file)) {
          myClangTidyFilesState.removeClangTidyFile(clangTidyFile)
        }
      }
    }
  }

  private suspend fun tryAddCppModule(file: Path): Boolean {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return false
    // A module path that is already tracked gives false, so adding it again is not reported as a
    // change.
    if (CppModulesStateUtil.isCpp20ModuleFile(file.toString()) && !myModulesState.hasCppModule(file.toString())) {
      CppModulesStateUtil.tryAddModuleWithoutCompileCommand(myModulesState, file)
      return true
    }
    return false
  }

  private fun tryAddClangTidyFile(file: Path) {
    if (CommonClangTidyUtil.isClangTidyFile(file)) {
      myClangTidyFilesState.addClangTidyFile(file.toFile())
    }
  }
}
