package com.jetbrains.cidr.lang.actions.switchHeaderSource

import com.intellij.openapi.vfs.VirtualFile

/**
 * Receives the header/source counterparts an OCSwitchHSHandler finds: a start, each target once,
 * then the end.
 */
interface OCSwitchHSListener {
  fun onComputationStarted()

  fun onItemAdded(target: VirtualFile)

  fun onComputationFinished()
}
