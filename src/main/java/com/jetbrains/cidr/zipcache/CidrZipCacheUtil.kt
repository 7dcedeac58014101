/*
 * Helpers for a writable zip-backed cache root: two background-thread extensions refresh the root
 * in the VFS recursively, one marking the whole subtree dirty first; the others write text, find a
 * child by exact name, and wrap path streams.
 */
package com.jetbrains.cidr.zipcache

import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.RefreshQueue
import com.intellij.util.application
import com.intellij.util.concurrency.Semaphore
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.io.inputStream
import com.intellij.util.io.outputStream
import com.intellij.util.io.write
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Path

@Suppress("unused")
object CidrZipCacheUtil {

  @RequiresBackgroundThread
  fun CidrWritableZipBackedCache<*, *, *>.refreshVfsForCacheRootSynchronously(onCompletion: (() -> Unit)? = null) {
    // A cache without a root is skipped, with no refresh and no log line.
    val root = cacheRoot ?: return
    val startTime = System.currentTimeMillis()
    // Released only by the pooled-thread task, so the wait below lasts until onCompletion ends,
    // even if it throws.
    val semaphore = Semaphore(1)
    RefreshQueue.getInstance().refresh(false, true, {
      if (onCompletion != null) {
        application.executeOnPooledThread {
          try {
            onCompletion.invoke()
          } finally {
            semaphore.up()
          }
        }
      }
    }, root)
    // Without a callback nothing releases the semaphore, so the wait happens only when one is
    // given, and the logged duration then includes the callback.
    if (onCompletion != null) {
      semaphore.waitFor() // isn't supported on EDT
    }

    val duration = System.currentTimeMillis() - startTime
    CidrZipBackedCache.LOG.info("VFS refresh after ${this.javaClass.name} took ${StringUtil.formatDuration(duration)}")
  }

  @RequiresBackgroundThread
  fun CidrWritableZipBackedCache<*, *, *>.refreshAllFilesInCacheRootSynchronously() {
    cacheRoot?.let {
      // Dirtying the whole subtree makes the following refresh revisit every file under the root.
      VfsUtil.markDirty(true, true, it)
      refreshVfsForCacheRootSynchronously()
    }
  }

  fun writeToFile(dir: Path, fileName: String, content: CharSequence) {
    dir.resolve(fileName).write(content)
  }

  fun findFile(cacheDir: VirtualFile, name: String): VirtualFile? {
    val file = cacheDir.findChild(name)
    return if (file != null && checkFileNameHasProperRegister(file, name)) file else null
  }

  /**
   * Exact String equality rejects a child whose name differs only in letter case.
   */
  private fun checkFileNameHasProperRegister(file: VirtualFile, expectedName: String) = expectedName == file.name

  @Suppress("SameParameterValue")
  inline fun <T> Path.readBytes(block: (DataInputStream) -> T): T {
    return DataInputStream(inputStream()).use { block(it) }
  }

  inline fun Path.writeBytes(block: (DataOutputStream) -> Unit) {
    DataOutputStream(outputStream()).use { block(it) }
  }

}
