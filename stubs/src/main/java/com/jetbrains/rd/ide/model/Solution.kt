// Stand-in for the host's rd Solution model: the backend's view of the opened solution, with its named model extensions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import java.util.concurrent.ConcurrentHashMap
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.util.reactive.IScheduler

class Solution : IRdDynamic {
  /** The protocol of this solution; its scheduler is the UI thread. */
  override val protocol: IProtocol = object : IProtocol {
    override val scheduler: IScheduler = object : com.jetbrains.rd.platform.protocol.IRdDispatcher {
      override fun queue(action: () -> Unit) = ApplicationManager.getApplication().invokeLater(Runnable(action))

      /** No pumping runs here, so there is nothing to suppress. */
      override fun allowBackgroundThreadAndSuppressPumping(lifetime: com.jetbrains.rd.util.lifetime.Lifetime) {}
    }
  }

  val isLoaded: IOptProperty<Boolean> = OptProperty()

  private val extensions = ConcurrentHashMap<String, Any>()

  /** The model extension of this name, created once. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T =
    extensions.computeIfAbsent(name) { create() } as T
}
