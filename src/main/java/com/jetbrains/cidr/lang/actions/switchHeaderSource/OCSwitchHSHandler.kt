package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CompletableFuture

/**
 * A running search for the counterparts of one file: done when [future] completes.
 */
interface OCSwitchHSHandler {
  fun future(): CompletableFuture<Unit>

  fun cancel()

  /** Remembers the target the user went to, so the next search offers it first. */
  fun notifyTargetChosen(target: VirtualFile)
}
