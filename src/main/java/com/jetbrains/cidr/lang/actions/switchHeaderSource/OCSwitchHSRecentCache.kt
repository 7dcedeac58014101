package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Project service: the counterpart last chosen for each source file.
 */
class OCSwitchHSRecentCache {
  private val targets = ConcurrentHashMap<VirtualFile, VirtualFile>()

  fun putTarget(source: VirtualFile, target: VirtualFile) {
    targets[source] = target
  }

  /** The last chosen target of [source], while that file still exists. */
  fun getLastUsedTargetIfExists(source: VirtualFile): VirtualFile? = targets[source]?.takeIf { it.isValid }
}
