/*
 * Keeps the project's compilation-database toolchain name in step when toolchains are renamed, and
 * lets callers suspend that update through a counter shared by every instance.
 */
package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsListener
import java.util.concurrent.atomic.AtomicInteger

class CompDBToolchainsListener constructor(val project: Project) : CPPToolchainsListener {

  companion object {
    /**
     * Nonzero means paused, so each pauseListener call must be matched by one unpauseListener
     * call.
     */
    val toolchainsListenerLock = AtomicInteger(0)

    fun pauseListener() {
      toolchainsListenerLock.incrementAndGet()
    }

    fun unpauseListener() {
      toolchainsListenerLock.decrementAndGet()
    }
  }

  override fun toolchainsRenamed(renamed: Map<String, String>) {
    invokeLater(ModalityState.nonModal()) {
      // The counter is read when the queued task runs, not when the rename event arrives.
      if (toolchainsListenerLock.get() != 0) return@invokeLater

      val settings = CompDBLocalSettings.getInstance(project)
      // A setting absent from the map, such as "C" with {"A"->"B"}, is left unchanged.
      val newName = renamed[settings.toolchainName] ?: return@invokeLater
      settings.toolchainName = newName
    }
  }
}
