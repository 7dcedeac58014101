// Stand-in for the host platform's VirtualFileUrls: the file a workspace model URL names, if the file system has it.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

val VirtualFileUrl.virtualFile: VirtualFile?
  get() = VirtualFileManager.getInstance().findFileByUrl(url)

object VirtualFileUrls {
  @JvmStatic
  fun getVirtualFile(url: VirtualFileUrl): VirtualFile? = url.virtualFile
}
