package com.jetbrains.cidr.lang.modulemap.symbols

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.util.concurrent.ConcurrentHashMap

/** The project's module map packs, one per header search root, kept until the cache is reset. */
@Service(Service.Level.PROJECT)
class ModuleMapCache {
  private val packs = ConcurrentHashMap<HeadersSearchRoot, ModuleMapPack>()

  /** The pack stored for the root, else the one [create] makes, which is stored. */
  fun cacheOrGet(root: HeadersSearchRoot, create: () -> ModuleMapPack): ModuleMapPack =
    packs[root] ?: create().let { packs.putIfAbsent(root, it) ?: it }

  /** The stored packs by their roots, as they are now. */
  fun getPacks(): Map<HeadersSearchRoot, ModuleMapPack> = HashMap(packs)

  /** Drops every stored pack, so the next building starts from nothing. */
  fun reset() {
    packs.clear()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleMapCache = project.service()

    /** Whether the initial symbol building loads and builds module maps: always, nothing here turns it off. */
    @JvmStatic
    fun shouldBuildCache(): Boolean = true
  }
}
