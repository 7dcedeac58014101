/*
 * Keeps memory-view files in a concurrent map keyed by their path, under the file system
 * registered for this protocol. Each file created here gets an id from an atomic counter before it
 * is stored. Path lookups read that map, and deletion removes the entry. Refresh does nothing, so
 * a refreshing lookup is just a plain lookup.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic

class MemoryViewVirtualFileSystem : DeprecatedVirtualFileSystem() {
  companion object {
    private const val PROTOCOL = "cidr-memory-view"

    @JvmStatic
    val instance: MemoryViewVirtualFileSystem
      get() = service<VirtualFileManager>().getFileSystem(PROTOCOL) as MemoryViewVirtualFileSystem
  }

  private val files = ConcurrentHashMap<String, MemoryViewFile>()
  private val counter = AtomicInteger(0)

  fun createMemoryViewFile(memoryDoc: CidrMemoryDoc<*>, name: String, fileType: FileType): MemoryViewFile {
    // getAndIncrement gives distinct ids even when called from several threads; the first file
    // gets id 0.
    val id = counter.getAndIncrement()
    val file = MemoryViewFile(memoryDoc, name, fileType, id)
    // A file whose path is already present replaces the earlier entry.
    files.put(file.path, file)
    return file
  }

  override fun getProtocol(): String = PROTOCOL

  /**
   * An unknown path returns null.
   */
  override fun findFileByPath(path: String): VirtualFile? = files[path]

  override fun refresh(asynchronous: Boolean) {}

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  override fun deleteFile(requestor: Any?, file: VirtualFile) {
    files.remove(file.path)
  }
}
