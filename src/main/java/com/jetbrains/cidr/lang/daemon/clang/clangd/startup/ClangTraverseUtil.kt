/*
 * Walks files under and above a directory on the IO dispatcher, passing each visited directory and
 * regular file to a processor that stops the walk by returning false. With child traversal, the
 * base directory is visited recursively without entering symlinked subdirectories. With parent
 * traversal, each ancestor is then visited non-recursively: the ancestor itself and its direct
 * regular files. This continues until the filesystem root or a rejection. The blocking wrapper
 * runs the same suspend walk for callers on background threads.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.JvmStatic

object ClangTraverseUtil {
  @RequiresBackgroundThread(generateAssertion = false)
  @JvmStatic
  fun traverseFilesBlocking(
    baseDirectory: Path,
    traverseChildDirectories: Boolean,
    traverseParentDirectories: Boolean,
    processor: (Path) -> Boolean,
  ): Unit = runBlockingCancellable {
    traverseFiles(baseDirectory, traverseChildDirectories, traverseParentDirectories, processor)
  }

  suspend fun traverseFiles(
    baseDirectory: Path,
    traverseChildDirectories: Boolean,
    traverseParentDirectories: Boolean,
    processor: suspend (Path) -> Boolean,
  ) = withContext(Dispatchers.IO) {
    var currentDirectory: Path? = baseDirectory
    if (traverseChildDirectories) {
      // A missing base also yields false, but the exists check lets that case fall through to the
      // parent walk, so only a real rejection returns here.
      if (!visitFilesIgnoringSymlinks(currentDirectory!!, recursive = true, processor) && currentDirectory.exists()) return@withContext
      // Skips the base directory in the parent walk below, since it was already visited
      // recursively. A rejection inside the child walk also ends the parent walk.
      currentDirectory = currentDirectory.parent
    }
    // With both flags false, the processor is never called.
    if (!traverseParentDirectories) return@withContext
    while (currentDirectory != null) {
      if (!visitFilesIgnoringSymlinks(currentDirectory, false, processor)) break
      currentDirectory = currentDirectory.parent
    }
  }

  // Returns false as soon as the processor rejects a path.
  private suspend fun visitFilesIgnoringSymlinks(root: Path, recursive: Boolean, processor: suspend (Path) -> Boolean): Boolean {
    // A missing directory yields false, so in the parent loop the walk ends at the first ancestor
    // that does not exist.
    if (!root.exists()) return false
    if (!processor(root)) return false

    for (child in root.listDirectoryEntries()) {
      // isRegularFile and isDirectory follow symlinks, so linked files are processed. The extra
      // isSymbolicLink check keeps linked directories from being descended into. Entries of any
      // other kind are skipped.
      if (Files.isRegularFile(child)) {
        if (!processor(child)) {
          return false
        }
      } else if (Files.isDirectory(child) && recursive && !Files.isSymbolicLink(child)) {
        if (!visitFilesIgnoringSymlinks(child, true, processor)) {
          return false
        }
      }
    }
    return true
  }

}
