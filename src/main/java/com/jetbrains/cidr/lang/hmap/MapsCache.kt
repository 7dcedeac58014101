package com.jetbrains.cidr.lang.hmap

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

/**
 * The header maps the project knows, keyed by the header map file. [Empty] stands for "nothing read
 * yet"; a [Builder] is filled by the manager and published as the current cache.
 */
sealed class MapsCache : Disposable {
  abstract val keys: Set<VirtualFile>

  abstract fun get(key: VirtualFile): OCHeaderMap?

  object Empty : MapsCache() {
    override val keys: Set<VirtualFile> get() = emptySet()

    override fun get(key: VirtualFile): OCHeaderMap? = null

    override fun dispose() {
    }
  }

  /**
   * Each entry keeps the header map together with the pointer that watches its file; the pointers
   * are created with the builder as parent, so disposing the builder releases them.
   */
  class Builder(parent: Disposable) : MapsCache() {
    val map: MutableMap<VirtualFile, Pair<OCHeaderMap, VirtualFilePointer>> = LinkedHashMap()

    init {
      Disposer.register(parent, this)
    }

    override val keys: Set<VirtualFile> get() = map.keys

    override fun get(key: VirtualFile): OCHeaderMap? = map[key]?.first

    override fun dispose() {
    }
  }
}
