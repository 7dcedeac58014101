// Stand-in for the host's rd Solution model: the backend's view of the opened solution, with its named model extensions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty
import java.util.concurrent.ConcurrentHashMap

class Solution {
  val isLoaded: IOptProperty<Boolean> = OptProperty()

  private val extensions = ConcurrentHashMap<String, Any>()

  /** The model extension of this name, created once. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T =
    extensions.computeIfAbsent(name) { create() } as T
}
