/*
 * Builds the data needed to serialize module map packs. The constructor keeps only packs whose
 * headers search root is valid and records each pack's content hash and root id. It then indexes
 * every module to its root and map position. From these indexes, each ModuleMapSerializationPack
 * gets the roots its modules depend on and per-module infos with header paths and dependency
 * references. Properties initialize in declaration order, so serializationPacks must stay below
 * modulePositions and rootRefs, which the collect functions read.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.CustomHeaderProvider
import com.jetbrains.cidr.lang.OCInterner
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPackWithRoot
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

class SerializationSessionImpl(moduleMapPacks: Collection<ModuleMapPackWithRoot>, private val serializationService: ModuleMapSerializationServiceImpl) : SerializationSession {

  private class SerializationPack(val headersSearchRoot: HeadersSearchRoot, val moduleMapPack: ModuleMapPack, val hash: Long, val id: HeadersSearchRootId?)

  private val packs: List<SerializationPack> = moduleMapPacks.asSequence()
    .filter { it.headersSearchRoot.isValid }
    .map { SerializationPack(it.headersSearchRoot, it.moduleMapPack, serializationService.calculateContentHashCode(it.headersSearchRoot),
                             serializationService.getRootID(it.headersSearchRoot)) }
    .toList()

  private class ModulePosition(val headersSearchRoot: HeadersSearchRoot, val mapIndex: Int)

  /**
   * Maps each module to its root and to the index of its map within moduleMapsUnsafe; a module
   * found in several packs keeps the last position put.
   */
  private val modulePositions: Map<ModuleMapSymbol, ModulePosition> = buildMap {
    for (pack in packs) {
      pack.moduleMapPack.moduleMapsUnsafe.forEachIndexed { idx, moduleMap ->
        val pos = ModulePosition(pack.headersSearchRoot, idx)
        for (module in moduleMap.modules) {
          put(module, pos)
        }
      }
    }
  }

  private val rootRefs: Map<HeadersSearchRoot, HeadersSearchRootRef> = buildMap {
    for (pack in packs) {
      val headersSearchRoot = pack.headersSearchRoot
      // A pack with no root id gets no ref, so lookups of its root later log an error and drop the
      // dependency.
      pack.id?.also { id -> put(headersSearchRoot, HeadersSearchRootRef(id, pack.hash)) }
    }
  }

  /**
   * Returns null, after logging, when the root's pack had no id.
   */
  private fun findHeadersSearchRootRef(root: HeadersSearchRoot): HeadersSearchRootRef? {
    val ref = rootRefs[root]
    if (ref == null) {
      OCLog.LOG.error("Unknown headers search root: $root")
    }
    return ref
  }

  override val serializationPacks: List<ModuleMapSerializationPack> = packs.map {
    ModuleMapSerializationPack(it.moduleMapPack, it.headersSearchRoot, collectDependencies(it.moduleMapPack), collectModuleInfos(it),
                               it.hash, false)
  }

  /**
   * Dependencies on modules outside every pack are skipped. If ten modules depend on modules under
   * root R, R is listed once because of distinct, and the pack's own root is included when its
   * modules depend on each other.
   */
  private fun collectDependencies(pack: ModuleMapPack): List<HeadersSearchRootRef> {
    return pack.moduleMapsUnsafe.asSequence()
      .flatMap { it.modules.asSequence() }
      .mapNotNull { it.cachedDependencies?.asSequence() }
      .flatten()
      .mapNotNull { modulePositions[it] }
      .map { it.headersSearchRoot }
      .distinct()
      .mapNotNull { findHeadersSearchRootRef(it) }
      .toList()
  }

  private fun collectModuleInfos(pack: SerializationPack): List<ModuleInfo> {
    if (pack.moduleMapPack.isEmpty()) return emptyList()

    val referenceInterner = OCInterner<ModuleReference>()
    val rootBaseDirectory = serializationService.getRootBaseDirectory(pack.headersSearchRoot)
    // A pack whose root has no base directory serializes no module infos at all.
    if (rootBaseDirectory == null) {
      ModuleMapLog.LOG.error("Non-serializable root " + pack.headersSearchRoot)
      return emptyList()
    }

    return pack.moduleMapPack.moduleMapsUnsafe.asSequence()
      .flatMap { it.modules.asSequence() }
      .mapNotNull { module ->
        val deps = collectModuleDependencies(module, referenceInterner) ?: return@mapNotNull null
        val headers = module.includeHeaders.mapNotNull {
          // Custom in-memory headers may provide their own path; otherwise use the path relative to the root's base dir
          val provideSerializationPathForFile = (it as? LightVirtualFile)?.let { vf ->
            CustomHeaderProvider.provideSerializationPathForFile(vf)
          }
          // A header with no relative path is logged and dropped from the list, so the module is
          // still serialized without it.
          provideSerializationPathForFile ?: VfsUtil.getRelativePath(it, rootBaseDirectory).also { path ->
            if (path == null) ModuleMapLog.LOG.error("""
                Header is not contained in HeadersSearchRoot's base dir.
                Header: ${it.canonicalPath}
                Dir: ${rootBaseDirectory.canonicalPath}
              """.trimIndent())
          }
        }
        ModuleInfo(module, headers, deps)
      }
      .toList()
  }

  /**
   * Returns null when the symbol has no cached dependencies. For example, a dependency found in
   * map 2 of root R becomes a reference with index 2 and R's ref, interned so equal references
   * within one pack share an instance.
   */
  private fun collectModuleDependencies(symbol: ModuleMapSymbol, referenceInterner: OCInterner<ModuleReference>): List<ModuleReference>? {
    return symbol.cachedDependencies?.asSequence()?.mapNotNull { depSymbol ->
      val pos = modulePositions[depSymbol] ?: return@mapNotNull null
      val headersSearchRootRef = findHeadersSearchRootRef(pos.headersSearchRoot) ?: return@mapNotNull null
      ModuleReference(depSymbol.qualifiedName, pos.mapIndex, headersSearchRootRef)
    }?.map { referenceInterner.intern(it) }?.toList()
  }
}
