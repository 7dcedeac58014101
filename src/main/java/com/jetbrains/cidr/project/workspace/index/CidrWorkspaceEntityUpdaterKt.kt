@file:JvmName("CidrWorkspaceEntityUpdaterKt")

package com.jetbrains.cidr.project.workspace.index

import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.ide.isEqualOrParentOf

/**
 * Moves every URL that lies at or below [oldVfu] under [newUrl]; other URLs are kept as they are.
 */
internal fun List<VirtualFileUrl>.remapUnder(
  oldVfu: VirtualFileUrl,
  oldUrl: String,
  newUrl: String,
  virtualFileManager: VirtualFileUrlManager,
): List<VirtualFileUrl> {
  return map { url ->
    if (oldVfu.isEqualOrParentOf(url)) {
      val modifiedUrl = newUrl + url.url.substring(oldUrl.length)
      virtualFileManager.storeAndGet(modifiedUrl)
    } else url
  }
}
