package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.IconUtil
import java.lang.ref.WeakReference

/**
 * A read-only light virtual file for a memory view. It holds its CidrMemoryDoc only weakly, and it
 * belongs to MemoryViewVirtualFileSystem, where its id serves as its path.
 */
class MemoryViewFile(
    memoryDoc : CidrMemoryDoc<*>, name : String, fileType : FileType, val id : Int)
  : LightVirtualFile(name, fileType, "") {

  /**
   * The weak reference keeps this file from holding the document in memory, so memoryDoc can
   * return null after collection.
   */
  private val memoryDocRef = WeakReference(memoryDoc)

  init {
    isWritable = false
    putUserData(IconUtil.ICON_FLAG_IGNORE_MASK, 2)
  }

  val memoryDoc
    get() = memoryDocRef.get()

  override fun getFileSystem() : VirtualFileSystem = MemoryViewVirtualFileSystem.instance

  override fun getPath() = id.toString()
}
