package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CompletableFuture

/**
 * Collects the targets found for one file; [result] completes with them when the search ends.
 */
class OCSwitchHSDebugListener : OCSwitchHSListener {
  private val items = mutableListOf<VirtualFile>()
  val result = CompletableFuture<List<VirtualFile>>()

  override fun onComputationStarted() {}

  override fun onItemAdded(target: VirtualFile) {
    synchronized(items) { items += target }
  }

  override fun onComputationFinished() {
    result.complete(synchronized(items) { items.toList() })
  }
}
