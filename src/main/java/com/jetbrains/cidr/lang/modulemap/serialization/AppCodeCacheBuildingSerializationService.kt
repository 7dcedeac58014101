/*
 * Builds a bundled module-map cache for one Apple platform by writing each header root's module
 * maps to a file under a destination cache root. Serialization first drops local frameworks. For
 * each remaining root it reads the pack already cached, switches built maps to the platform's
 * universal signature and merges the two. It checks the result and hands it to the low-level
 * serializer, which writes through getOutputStream. Reading and writing locate files the same way,
 * so the cached packs are read in full before any file is reopened for writing, which truncates
 * it.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapUniversalSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapGlobalSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapPackImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapSignatureImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.NoModuleMapPack
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.xcode.frameworks.LocalFramework
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

class AppCodeCacheBuildingSerializationService(
  project: Project,
  private val destinationCacheRoot: File,
  private val platformNameForBundling: AppCodeModuleMapApplePlatformType
) : AppCodeModuleMapSerializationService(project) {
  override fun serializeModuleMaps(indicator: ProgressIndicator, serializationPacks: List<ModuleMapSerializationPack>) {
    // Packs whose root is a LocalFramework never reach the bundled cache.
    val packs = serializationPacks.filter { it.headerRoot !is LocalFramework }
    val packsForBundling = patchPacksForBundling(packs)
    // The -1L hash matches the value that assertPackIsSane requires of every bundled pack.
    ModuleMapLowLevelSerializationService.getInstance().serialize(indicator, packsForBundling, -1L,
                                                                  this::getOutputStream, this
    )
  }

  // Switches built module maps to the platform's universal signature and merges them with packs already in the cache
  private fun patchPacksForBundling(packs: List<ModuleMapSerializationPack>): List<ModuleMapSerializationPack> {
    // If a root appears twice, associateBy keeps the last pack, while roots keeps both entries, so
    // the output has two identical packs for that root.
    val builtPacks = packs.associateBy { it.headerRoot }
    val roots = packs.map { it.headerRoot }
    // A root with no readable cache file has no entry here, so the lookup below yields null and
    // the built pack is used alone.
    val deserializedPacks = deserializeRawPacks(builtPacks.keys)
    return roots.map { headerRoot ->
      val pack = buildSerializationPack(headerRoot, platformNameForBundling.universalSignature, builtPacks.getValue(headerRoot),
                                        deserializedPacks[headerRoot])
      // Kotlin assert only checks when JVM assertions are enabled. A failure is rethrown with the
      // root as its message, so it names the offending root.
      try {
        assertPackIsSane(pack)
      }
      catch (e: Throwable) {
        throw AssertionError(headerRoot.toString(), e)
      }
      pack
    }
  }

  private fun buildSerializationPack(root: HeadersSearchRoot,
                                     universalSignature: ModuleMapUniversalSignature,
                                     builtPack: ModuleMapSerializationPack,
                                     deserializedPack: ModuleMapSerializationPack?): ModuleMapSerializationPack {

    // Only ModuleMapImpl instances with a ModuleMapSignatureImpl are rebuilt with the universal
    // signature. Any other map, such as one with a global signature, is kept unchanged.
    val moduleMaps = builtPack.moduleMapPack.moduleMapsUnsafe.map { moduleMap ->
      if (moduleMap is ModuleMapImpl && moduleMap.signature is ModuleMapSignatureImpl) {
        ModuleMapImpl(moduleMap.modules, universalSignature)
      }
      else {
        moduleMap
      }
    }
    if (deserializedPack == null) {
      val pack = newModuleMapPack(moduleMaps)
      // A root with nothing cached gets a fresh bundled pack with hash -1 and the built
      // dependencies and module infos.
      return ModuleMapSerializationPack(pack, root, builtPack.headerSearchRootDependencies, builtPack.moduleInfos, -1L, true)
    }
    return mergePacks(moduleMaps, builtPack, deserializedPack)
  }

  private fun deserializeRawPacks(roots: Collection<HeadersSearchRoot>): Map<HeadersSearchRoot, ModuleMapSerializationPack> {
    val session = DeserializationSessionImpl(roots, this)
    val deserializedPacks = ConcurrentHashMap<HeadersSearchRoot, ModuleMapSerializationPack>()
    ModuleMapLowLevelSerializationService.getInstance().deserialize(session,
                                                                    this::getInputStream,
                                                                    { null },
                                                                    EmptyProgressIndicator(),
                                                                    this,
                                                                    { pack ->
                                                                      deserializedPacks[pack.headerRoot] = pack
                                                                    }
    )
    // The result is copied into a plain read-only map once deserialization returns.
    return deserializedPacks.toMap()
  }

  private fun mergePacks(builtModuleMaps: List<ModuleMap>,
                         builtPack: ModuleMapSerializationPack,
                         deserializedPack: ModuleMapSerializationPack): ModuleMapSerializationPack {
    val deserializedModuleMaps = deserializedPack.moduleMapPack.moduleMapsUnsafe
    // distinctBy keeps the first map for each signature, so cached maps win. For example, if the
    // cache has a map with universal signature U and a built map was rewritten to U, the cached
    // one stays and the built one is discarded.
    val moduleMaps = (deserializedModuleMaps + builtModuleMaps).distinctBy { it.signature }
    val pack = newModuleMapPack(moduleMaps)
    // ifEmpty swaps an empty result for the shared empty list.
    val dependencies = (deserializedPack.headerSearchRootDependencies + builtPack.headerSearchRootDependencies).distinct().ifEmpty { emptyList() }
    val allModules = moduleMaps.asSequence().flatMap { it.modules.asSequence() }.toSet()
    // Only infos whose module belongs to a kept map survive, so infos for the modules of discarded
    // built maps drop out.
    val moduleInfos = (deserializedPack.moduleInfos + builtPack.moduleInfos).filter { allModules.contains(it.module) }.ifEmpty { emptyList() }
    return ModuleMapSerializationPack(pack, builtPack.headerRoot, dependencies, moduleInfos, -1L, true)
  }

  private fun newModuleMapPack(moduleMaps: List<ModuleMap>): ModuleMapPack {
    // An empty list becomes NoModuleMapPack, the form assertPackIsSane expects for a pack without
    // maps.
    if (moduleMaps.isEmpty()) {
      return NoModuleMapPack
    }
    return ModuleMapPackImpl(moduleMaps)
  }

  fun getInputStream(root: HeadersSearchRoot): InputStream? {
    val fileForCacheBuilding = ModuleMapBundledCache.getInstance().getFileForCacheBuilding(root, destinationCacheRoot)
    // Returns null when the cache has no file for the root or the file does not exist yet. The
    // caller owns and must close the stream.
    return fileForCacheBuilding?.takeIf { it.exists() }?.let { FileInputStream(it) }
  }

  fun getOutputStream(pack: ModuleMapSerializationPack): OutputStream? {
    return getOutputStreamForCacheBuilding(pack)
  }

  private fun getOutputStreamForCacheBuilding(pack: ModuleMapSerializationPack): FileOutputStream? {
    val root = pack.headerRoot
    val fileForCacheBuilding = ModuleMapBundledCache.getInstance().getFileForCacheBuilding(root, destinationCacheRoot)
    if (fileForCacheBuilding != null) {
      // The file is created if missing, and FileOutputStream then truncates any existing content.
      FileUtil.createIfNotExists(fileForCacheBuilding)
      return FileOutputStream(fileForCacheBuilding)
    }
    // The error is logged inside a read action and null is returned, so nothing is written for
    // that root.
    runReadAction {
      ModuleMapLog.LOG.error("Serialization file is unknown for $root")
    }
    return null
  }

  companion object {
    /**
     * Checks that the pack has hash -1 and is bundled, and that it is NoModuleMapPack exactly when
     * it holds no maps. Every map must have a universal or global signature.
     */
    fun assertPackIsSane(pack: ModuleMapSerializationPack) {
      assert(pack.hash == -1L)
      assert(pack.isBundled)
      val moduleMapPack = pack.moduleMapPack
      val maps = moduleMapPack.moduleMapsUnsafe

      assert(maps.isEmpty() == (moduleMapPack is NoModuleMapPack)) {
        "${maps.size} module maps is stored in instance of " + moduleMapPack.javaClass
      }
      maps.forEach { moduleMap ->
        assert(moduleMap.signature is ModuleMapUniversalSignature || moduleMap.signature is ModuleMapGlobalSignature)
      }
      if (maps.isNotEmpty()) {
        val noContextSignatureMaps = maps.filter { it.signature is ModuleMapGlobalSignature }
        // A non-empty pack must hold exactly one map with a global signature.
        assert(noContextSignatureMaps.size == 1)
      }

      // groupBy yields a multimap. The checks below require exactly one info for each module in
      // the maps, and no info for a module outside them.
      val moduleInfos = ContainerUtil.groupBy(pack.moduleInfos) { info -> info.module }
      val allModules = maps.flatMap { it.modules }.toSet()
      allModules.forEach { module ->
        assert(moduleInfos[module].size == 1)
      }
      moduleInfos.keySet().forEach { module ->
        assert(allModules.contains(module))
      }
    }
  }
}
