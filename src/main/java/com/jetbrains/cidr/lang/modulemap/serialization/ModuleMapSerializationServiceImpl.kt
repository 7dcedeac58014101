package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.jetbrains.cidr.lang.modulemap.ModuleMapRootIDService
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapCache
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPackWithRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootProcessor
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the module maps built for the project's header search roots between sessions: each root's
 * pack is stored on the root's base directory under the root's id and read back while its content
 * hash is unchanged.
 */
open class ModuleMapSerializationServiceImpl(val project: Project) : ModuleMapSerializationService, Disposable {

  override fun serializeModuleMaps(indicator: ProgressIndicator) {
    val packs = ModuleMapCache.getInstance(project).getPacks().map { (root, pack) -> ModuleMapPackWithRoot(root, pack) }
    serializeModuleMaps(indicator, SerializationSessionImpl(packs, this).serializationPacks)
  }

  open fun serializeModuleMaps(indicator: ProgressIndicator, serializationPacks: List<ModuleMapSerializationPack>) {
    ModuleMapLowLevelSerializationService.getInstance().serialize(indicator, serializationPacks, null, this::storageOutput, this)
  }

  /** Loads the stored packs of the roots into the project's module map cache; gives back the roots that had one. */
  override fun deserializeModuleMaps(indicator: ProgressIndicator, roots: Set<HeadersSearchRoot>): Set<HeadersSearchRoot> {
    val cache = ModuleMapCache.getInstance(project)
    val loaded = ConcurrentHashMap.newKeySet<HeadersSearchRoot>()
    deserializeModuleMaps(indicator, DeserializationSessionImpl(roots, this)) { pack ->
      cache.cacheOrGet(pack.headerRoot) { patchDeserializedPack(pack.moduleMapPack) }
      loaded.add(pack.headerRoot)
    }
    return loaded
  }

  open fun deserializeModuleMaps(indicator: ProgressIndicator,
                                 deserializationSession: DeserializationSession,
                                 processor: (ModuleMapSerializationPack) -> Unit) {
    ModuleMapLowLevelSerializationService.getInstance().deserialize(deserializationSession, this::storageInput,
                                                                    this::getPrebuiltCacheInputStream, indicator, this, processor)
  }

  /** The stable id of the root, as the project's root id service names it; null when the root has none. */
  open fun getRootID(root: HeadersSearchRoot): HeadersSearchRootId? =
    ModuleMapRootIDService.getInstance().getRootID(root)?.let { HeadersSearchRootId(it.id) }

  /** Folds the paths and stamps of the files under the root, so a changed file changes the hash. */
  open fun calculateContentHashCode(root: HeadersSearchRoot): Long = runReadAction {
    var hash = 0L
    root.processChildren(HeadersSearchRootProcessor { file ->
      hash = 31 * (31 * hash + file.path.hashCode()) + file.timeStamp
      true
    })
    hash
  }

  /** The directory header paths of the root's modules are stored relative to. */
  fun getRootBaseDirectory(root: HeadersSearchRoot): VirtualFile? = root.virtualFile

  /** A pack shipped with the product for the root; none by default. */
  open fun getPrebuiltCacheInputStream(root: HeadersSearchRoot): InputStream? = null

  /** Lets a subclass adjust a pack read back before it is used; unchanged by default. */
  open fun patchDeserializedPack(pack: ModuleMapPack): ModuleMapPack = pack

  /** The version of the stored data; data of another version is not read back. */
  fun getGlobalIndicesVersion(): Long = GLOBAL_INDICES_VERSION

  private fun storageInput(root: HeadersSearchRoot): InputStream? {
    val dir = getRootBaseDirectory(root) ?: return null
    val id = runReadAction { getRootID(root) } ?: return null
    return attribute(id).readAttribute(dir)
  }

  private fun storageOutput(pack: ModuleMapSerializationPack): OutputStream? {
    val dir = getRootBaseDirectory(pack.headerRoot) ?: return null
    val id = runReadAction { getRootID(pack.headerRoot) } ?: return null
    return attribute(id).writeAttribute(dir)
  }

  private fun attribute(id: HeadersSearchRootId): FileAttribute =
    attributes.getOrPut("clang_modulemap:" + project.locationHash + ":" + id.id) {
      FileAttribute("clang_modulemap:" + project.locationHash + ":" + id.id, GLOBAL_INDICES_VERSION.toInt(), false)
    }

  override fun dispose() {}

  companion object {
    const val GLOBAL_INDICES_VERSION = 1L

    private val attributes = ConcurrentHashMap<String, FileAttribute>()
  }
}
