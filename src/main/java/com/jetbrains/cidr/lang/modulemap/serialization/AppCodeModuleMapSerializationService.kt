/*
 * Extends the generic module map serialization service so that local framework packs are stored on
 * their own and bundled Xcode module maps are filtered by platform. On write, packs whose header
 * root is a LocalFramework are split off and written into one file attribute on the guessed
 * project directory; all other packs go to the superclass. On read, superclass packs are first
 * patched to hide module maps for platforms that no workspace configuration uses, and then the
 * local framework attribute is read back and matched to roots through the deserialization session.
 * Root ids carry a prefix naming their kind, and isXcodeRoot depends on that prefix.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.util.io.LimitedInputStream
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapUniversalSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.InvisibleModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapGlobalSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapPackImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.NoModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.impl.XcodeModuleMapPack
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.xcode.frameworks.LocalFramework

import java.io.ByteArrayOutputStream
import java.io.InputStream

import org.jetbrains.annotations.NonNls

open class AppCodeModuleMapSerializationService(project: Project) : ModuleMapSerializationServiceImpl(project) {

  private val serializer = AppCodeModuleMapSerializer()

  override fun serializeModuleMaps(indicator: ProgressIndicator, serializationPacks: List<ModuleMapSerializationPack>) {
    // partition keeps the input order within each list, and local framework packs never reach the
    // superclass writer.
    val (localFrameworkPacks, otherPacks) = serializationPacks.partition { pack -> pack.headerRoot is LocalFramework }
    super.serializeModuleMaps(indicator, otherPacks)
    serializeLocalFrameworks(localFrameworkPacks)
  }

  private fun serializeLocalFrameworks(localFrameworkPacks: List<ModuleMapSerializationPack>) {
    // Without a project directory nothing is written, and localFrameworkStorage has already logged
    // an error.
    val projectFile = localFrameworkStorage() ?: return
    val outputStream = fileCacheAttribute.writeAttribute(projectFile)
    ModuleMapLowLevelSerializationService.getInstance().write(outputStream) { dos ->
      dos.writeLong(getGlobalIndicesVersion())
      dos.writeInt(localFrameworkPacks.size)
      for (pack in localFrameworkPacks) {
        val curRoot = pack.headerRoot as LocalFramework
        // In this class getRootID always returns an id for a LocalFramework, because that is its
        // first branch, so the non-null assertion holds here.
        val id = runReadAction { getRootID(curRoot) }!!
        // the pack is buffered first so that its size can be written before the data
        val byteArrayOutputStream = ByteArrayOutputStream(32 * 1024)
        serializer.writeModuleMap(byteArrayOutputStream, pack)
        // Writing the length ahead of the payload lets the reader either bound the record with
        // LimitedInputStream or skip it whole.
        val dataSize: Int = byteArrayOutputStream.size()
        // Each record is id, hash, length, payload, and deserializeLocalFrameworks reads the
        // fields in exactly this order.
        dos.writeUTF(id.idString)
        dos.writeLong(pack.hash)
        dos.writeInt(dataSize)
        byteArrayOutputStream.writeTo(dos)
      }
    }
  }

  private fun localFrameworkStorage(): VirtualFile? {
    val file = ProjectUtil.guessProjectDir(project)
    if (file == null) {
      ModuleMapLog.LOG.error("ProjectOrWorkspaceFile is missing")
    }
    return file
  }

  /**
   * The first matching branch wins, so a LocalFramework is never looked up in the bundled cache;
   * for example, a framework whose id is Foo becomes "localFramework:Foo".
   */
  override fun getRootID(root: HeadersSearchRoot): HeadersSearchRootId? {
    if (root is LocalFramework) {
      return HeadersSearchRootId("localFramework:${root.id}")
    }

    val xcodePath = ModuleMapBundledCache.getInstance().getRelativePath(root)
    if (xcodePath != null) {
      return HeadersSearchRootId("xcodeRoot:$xcodePath")
    }

    val rootID = super.getRootID(root)
    if (rootID != null) {
      return HeadersSearchRootId("plainRoot:${rootID}")
    }

    return null
  }

  override fun deserializeModuleMaps(indicator: ProgressIndicator,
                                     deserializationSession: DeserializationSession,
                                     processor: (ModuleMapSerializationPack) -> Unit) {
    // Platforms are collected once before the superclass call, rather than once per deserialized
    // pack.
    val platforms = getAvailablePlatforms()
    super.deserializeModuleMaps(indicator, deserializationSession) { deserializedPack ->
      val patchedPack = removeModuleMapsForUnavailablePlatforms(deserializedPack, platforms)
      processor(patchedPack)
    }
    deserializeLocalFrameworks(deserializationSession, processor)
  }

  private fun getAvailablePlatforms(): Collection<AppCodeModuleMapApplePlatformType> = runReadAction {
    val workspace = OCWorkspace.getInstance(project)
    workspace.configurations
      .asSequence()
      .mapNotNull { configuration -> AppCodeModuleMapApplePlatformType.getPlatform(configuration) }
      .toSet()
  }

  private fun removeModuleMapsForUnavailablePlatforms(pack: ModuleMapSerializationPack,
                                                      platforms: Collection<AppCodeModuleMapApplePlatformType>): ModuleMapSerializationPack {
    // Only bundled packs are filtered; all others pass through untouched.
    if (!pack.isBundled) {
      return pack
    }

    val moduleMaps = pack.moduleMapPack.moduleMapsUnsafe
    var changed = false
    val patchedModuleMaps = ArrayList<ModuleMap>(moduleMaps.size)
    for (moduleMap in moduleMaps) {
      // A universal signature whose platform is null is not applicable, and neither is any other
      // signature type.
      val applicable =
        moduleMap.signature is ModuleMapGlobalSignature ||
        (moduleMap.signature as? ModuleMapUniversalSignature)?.platform?.let { platform -> platforms.contains(platform) } == true

      if (applicable) {
        patchedModuleMaps.add(moduleMap)
      }
      else {
        changed = true
        // The placeholder keeps the list the same length and order as the original;
        // patchDeserializedPack removes it later.
        patchedModuleMaps.add(InvisibleModuleMap)
      }
    }
    // When every map applies, the original pack instance is returned.
    if (!changed) {
      return pack
    }

    // For example, if a pack holds an iOS map and a macOS map and only iOS is in use, the macOS
    // modules lose their module infos, and the dependencies then come only from the remaining iOS
    // modules.
    val patchedModules = patchedModuleMaps.flatMap { moduleMap -> moduleMap.modules }.toSet()
    val patchedPack = ModuleMapPackImpl(patchedModuleMaps)
    val patchedModuleInfos = pack.moduleInfos.filter { moduleInfo -> moduleInfo.module in patchedModules }
    val patchedDependencies = patchedModuleInfos
      .flatMap { moduleInfo -> moduleInfo.dependencies }
      .map { dependencyInfo -> dependencyInfo.headerSearchRootRef }

    return ModuleMapSerializationPack(patchedPack, pack.headerRoot, patchedDependencies, patchedModuleInfos, pack.hash, pack.isBundled)
  }

  private fun deserializeLocalFrameworks(deserializationSession: DeserializationSession, processor: (ModuleMapSerializationPack) -> Unit) {
    val projectFile = localFrameworkStorage() ?: return
    val inputStream = fileCacheAttribute.readAttribute(projectFile) ?: return
    ModuleMapLowLevelSerializationService.getInstance().deserialize(inputStream) { dis, isPrebuiltCache ->
      OCLog.LOG.assertTrue(!isPrebuiltCache || ModuleMapCacheBuildingSession.isModuleMapBuildingSession())

      // The record count is read once, when the range is built, before any record is read.
      for (i in 0 until dis.readInt()) {
        ProgressManager.checkCanceled()

        val id = HeadersSearchRootId(dis.readUTF())
        val hashCode = dis.readLong()
        val dataLength = dis.readInt()
        // If the session yields no root for this id and hash, the payload is skipped by its length
        // so that the next record starts at the right offset.
        val curRoot = deserializationSession.findRoot(HeadersSearchRootRef(id, hashCode))
        if (curRoot != null) {
          // Bounding the stream keeps the serializer from reading into the next record.
          val limitedInputStream = LimitedInputStream(dis, dataLength)
          val pack = serializer.readModuleMap(limitedInputStream, curRoot, hashCode)
          if (pack != null) {
            processor(pack)
          }
        }
        else {
          dis.skipBytes(dataLength)
        }
      }
    }
  }

  override fun getPrebuiltCacheInputStream(root: HeadersSearchRoot): InputStream? {
    return ModuleMapBundledCache.getInstance().getPrebuiltValue(root)
  }

  override fun calculateContentHashCode(root: HeadersSearchRoot): Long {
    // Roots with an Xcode prefix get a constant hash of zero, so their hash does not depend on
    // their content.
    if (isXcodeRoot(root)) return 0L
    return super.calculateContentHashCode(root)
  }

  override fun patchDeserializedPack(pack: ModuleMapPack): ModuleMapPack {
    if (pack is NoModuleMapPack) {
      return pack
    }

    // InvisibleModuleMap placeholders from removeModuleMapsForUnavailablePlatforms are dropped
    // here. If any universal map remains, the result is an XcodeModuleMapPack. If only
    // placeholders were removed, the result is a plain ModuleMapPackImpl. If nothing changed, the
    // same pack is returned.
    val filteredMaps = pack.moduleMapsUnsafe.filter { it != InvisibleModuleMap }
    val hasUniversal = filteredMaps.any { it.signature is ModuleMapUniversalSignature }
    return if (hasUniversal) {
      XcodeModuleMapPack(filteredMaps)
    }
    else if (filteredMaps.size != pack.size) {
      ModuleMapPackImpl(filteredMaps)
    }
    else {
      pack
    }
  }

  /**
   * This depends on getRootID giving Xcode roots the "xcodeRoot:" prefix; a root with no id counts
   * as not Xcode.
   */
  private fun isXcodeRoot(root: HeadersSearchRoot) = getRootID(root)?.idString?.startsWith("xcodeRoot:") == true

  companion object {
    /**
     * The version is passed to the file attribute as the version of its stored format.
     */
    const val SERIALIZATION_VERSION = 39

    private val fileCacheAttribute = FileAttribute("local_framework_clang_modulemap", SERIALIZATION_VERSION, false)

    @NonNls
    private const val xcodeRoot = "xcodeRoot:"
    @NonNls
    private const val plainRoot = "plainRoot:"
    @NonNls
    private const val localFramework = "localFramework:"
  }
}
