/*
 * Keeps per-project header maps in memory and in a file attribute of the project base directory,
 * and reports which include names changed so that symbol tables can be invalidated. The four
 * invalidate and replace methods each run under a read action and the instance lock. Each builds a
 * fresh MapsCache.Builder from the previous cache, the persisted data or an empty cache, and
 * installs it. It then diffs old against new per header-map file, invalidates the dirty includes
 * in FileSymbolTablesCache, rewrites the attribute and disposes the old cache. Entries pair each
 * map with a VirtualFilePointer parented to its builder, so disposing a builder releases its
 * pointers.
 */
package com.jetbrains.cidr.lang.hmap

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.ProjectComponent
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.project.stateStore
import com.intellij.util.PathUtil
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.hmap.MapsCache.Builder
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTableSerializationVersion
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import gnu.trove.THashSet
import java.io.IOException
import java.util.Objects
import java.util.concurrent.ConcurrentMap
import kotlin.io.use
import kotlin.jvm.JvmStatic

class OCHeaderMapManager(internal val project: Project) : ProjectComponent {
  private val mapSerializer = OCHeaderMapSerializer()
  private val filePointerManager = VirtualFilePointerManager.getInstance()
  /**
   * Current maps. This is null until replaceAllAndResolve (via load) first runs, and null again
   * after projectClosed or unsafeDropCache; while it is null the three invalidate methods do
   * nothing.
   */
  private var cache: MapsCache? = null
  /**
   * Set only in projectOpened and passed as listener to every pointer created in set, so pointers
   * made while it is null have no listener.
   */
  private var watcher: OCHeaderMapWatcher? = null

  companion object {
    private const val ID = "clang_header_maps"
    /**
     * Version of the stored attribute; with ID plus the project location hash it identifies the
     * data in getFileAttribute.
     */
    private const val Version = 7
    /**
     * One FileAttribute per project location hash, shared by all instances of this class.
     */
    private val fileAttributeCache: ConcurrentMap<String, FileAttribute> = ContainerUtil.newConcurrentMap()

    /**
     * Global switch checked in projectOpened: when true, no watcher is started.
     */
    var watcherDisabled = false

    /**
     * When true, cache updates still serialize but skip FileSymbolTablesCache invalidation.
     */
    var skipInvalidation = false

    @JvmStatic
    fun isHeaderMap(self: HeadersSearchPath): Boolean =
      FileTypeRegistry.getInstance().getFileTypeByFileName(PathUtil.getFileName(self.path)) == OCHeaderMapFileType

    @JvmStatic
    val VirtualFile.isHeaderMap: Boolean get() {
      return FileTypeRegistry.getInstance().getFileTypeByFileName(this.nameSequence) == OCHeaderMapFileType
    }

    @JvmStatic
    fun getInstance(project: Project): OCHeaderMapManager {
      return project.getComponent(OCHeaderMapManager::class.java)
    }
  }

  override fun projectOpened() {
    // The watcher's message-bus connection is parented to the project, so it is released when the
    // project is disposed.
    if (!OCLanguage.LANGUAGE_SUPPORT_DISABLED.get(project, false) && !watcherDisabled) {
      watcher = OCHeaderMapWatcher(this).apply {
        this.start(project.messageBus.connect(project))
      }
    }
  }

  override fun projectClosed() {
    synchronized(this) {
      // Disposing the cache also disposes the file pointers parented to it.
      this.cache?.let(Disposer::dispose)
      this.cache = null

      this.watcher?.stop()
    }
  }

  fun isSupported(configuration: OCResolveConfiguration, kind: OCLanguageKind, sourceFile: VirtualFile?): Boolean {
    // Header maps apply only when the compiler for this language kind and source file is Clang.
    return configuration.getCompilerSettings(kind, sourceFile).compilerKind == OCCompilerKind.CLANG
  }

  fun load(allHeaderRoots: Set<HeadersSearchRoot>) {
    // Collects the backing files of header-map roots, skipping other root kinds and roots without
    // a file, then replaces the whole cache with maps read from them.
    val destination = THashSet<VirtualFile>()
    for (root in allHeaderRoots) {
      ((root as? HeaderMapRoot)?.virtualFile)?.let(destination::add)
    }

    replaceAllAndResolve(destination)
  }

  fun getHeaderMap(root: HeaderMapRoot): OCHeaderMap? {
    synchronized(this) {
      return root.virtualFile?.let { cache?.get(it) }
    }
  }

  fun resolveInclude(root: HeaderMapRoot, include: List<String>): String? {
    val headerMap = getHeaderMap(root)
    // Joins the components with '/', so ["Foo", "Bar.h"] is looked up as "Foo/Bar.h"; gives null
    // when the root has no cached map.
    return headerMap?.get(include.joinToString(prefix = "", separator = "/", postfix = ""))
  }

  /**
   * Removes given map files from cache. The rest of cache is kept.
   */
  fun invalidate(keys: Set<VirtualFile>) {
    runReadAction {
      synchronized(this) {
        this.cache?.let { cache ->
          this.invalidateOrCreateCache(cache, keys) { oldMaps, newMaps ->
            for (key in oldMaps.keys) {
              if (!keys.contains(key)) {
                set(newMaps, key, oldMaps[key] ?: throw NullPointerException())
              }
            }
          }
        }
      }
    }
  }

  /**
   * Replaces given map file set by files read from disk.
   */
  fun invalidateAndResolve(keys: Set<VirtualFile>) {
    runReadAction {
      synchronized(this) {
        this.cache?.let { cache ->
          this.invalidateOrCreateCache(cache, keys) { oldMaps, newMaps ->
            for (key in ContainerUtil.union(oldMaps.keys, keys)) {
              val value: OCHeaderMap = if (keys.contains(key)) {
                key.readHeaderMap()
              }
              else {
                oldMaps[key] ?: throw NullPointerException()
              }

              set(newMaps, key, value)
            }
          }
        }
      }
    }
  }

  /**
   * Updates files from a given set if they are already in cache. The rest of cache is kept.
   */
  fun invalidateAndResolveExisting(keys: Set<VirtualFile>) {
    runReadAction {
      synchronized(this) {
        this.cache?.let { cache ->
          this.invalidateOrCreateCache(cache, keys) { oldMaps, newMaps ->
            for (key in oldMaps.keys) {
              val value: OCHeaderMap = if (keys.contains(key)) {
                key.readHeaderMap()
              }
              else {
                oldMaps[key] ?: throw NullPointerException()
              }

              set(newMaps, key, value)
            }
          }
        }
      }
    }
  }

  fun replaceAllAndResolve(keys: Set<VirtualFile>) {
    runReadAction {
      synchronized(this) {

        // Passes the current cache, possibly null, so on first use the persisted data becomes the
        // old side; null restrictToKeys makes the diff cover every file in either cache.
        this.invalidateOrCreateCache(this.cache, null) { _, newMaps ->
          for (key in keys) {
            set(newMaps, key, key.readHeaderMap())
          }
        }
      }
    }
  }

  /**
   * Callers must hold a read action and the instance lock. fill receives the old cache and an
   * empty builder and must put in every entry the new cache keeps.
   */
  private inline fun invalidateOrCreateCache(cache: MapsCache?, restrictToKeys: Set<VirtualFile>?, fill: (MapsCache, MapsCache.Builder) -> Unit) {
    ApplicationManager.getApplication().assertReadAccessAllowed()

    if (project.isDisposed) return

    // Without a base directory backed by a file id there is nowhere to store the attribute, so
    // nothing changes.
    val projectFile = this.getDataStoreFile() ?: return
    // When no cache is live, falls back to the persisted maps, then to an empty cache.
    val oldMaps = cache ?: this.deserialize(this.getFileAttribute(), projectFile) ?: MapsCache.Empty
    val newMaps = Builder()
    fill(oldMaps, newMaps)
    // The new builder is installed before diffing, so it stays current even if invalidation or
    // serialization throws.
    this.cache = newMaps

    try {
      // Include names follow FileUtil's path hashing strategy, so their case handling matches the
      // file system.
      val dirtyIncludes = ContainerUtil.newTroveSet(FileUtil.PATH_HASHING_STRATEGY)
      for (file in restrictToKeys ?: ContainerUtil.union(oldMaps.keys, newMaps.keys)) {
        this.checkForDirtyIncludes(file, oldMaps, newMaps, dirtyIncludes)
      }

      // Also stores when the old cache was empty and the new one is not, so a first load is
      // persisted even if every map is empty and nothing is dirty.
      if (!dirtyIncludes.isEmpty() || oldMaps.keys.isEmpty() && !newMaps.keys.isEmpty()) {
        if (!skipInvalidation) {
          this.project.let(FileSymbolTablesCache::getInstance).invalidateDirtyIncludes(dirtyIncludes, true)
        }

        this.serialize(this.getFileAttribute(), projectFile, newMaps)
      }
    }
    finally {
      // Releases the old cache's file pointers even when invalidation fails.
      Disposer.dispose(oldMaps)
    }
  }

  /**
   * Example: old {"A/x.h" -> "/p/x.h"} and new {"A/x.h" -> "/q/x.h", "A/y.h" -> "/q/y.h"} give
   * dirty {"A/x.h", "A/y.h"}; changed or added names count, while equal mappings do not.
   */
  private fun checkForDirtyIncludes(file: VirtualFile, oldMaps: MapsCache, newMaps: MapsCache, dirtyIncludes: MutableSet<String>) {
    val oldMap = oldMaps[file]
    val newMap = newMaps[file]
    if (oldMap != null && newMap != null) {
      for (include in ContainerUtil.union(oldMap.keySet(), newMap.keySet())) {
        if (!Objects.equals(oldMap[include], newMap[include])) {
          if (!dirtyIncludes.add(include)) {
          }
        }
      }
    } else {
      // A file present on one side only makes all its include names dirty; if it is absent on both
      // sides, nothing is added.
      dirtyIncludes.addAll((oldMap ?: newMap ?: return).keySet())
    }
  }

  private fun VirtualFile.readHeaderMap(): OCHeaderMap {
    // A file that cannot be read as a header map is cached as an empty map rather than left out.
    return OCHeaderMaps.readFromFile(this) ?: OCHeaderMap.emptyMap()
  }

  private fun getDataStoreFile(): VirtualFile? {
    // The project base directory carries the stored attribute, and only files with an id can hold
    // attributes.
    val file = LocalFileSystem.getInstance().findFileByPath(project.stateStore.projectBasePath)
    return if (file is VirtualFileWithId) file else null
  }

  private fun getFileAttribute(): FileAttribute {
    return fileAttributeCache.computeIfAbsent(project.locationHash) {
      FileAttribute(ID + it, Version, false)
    }
  }

  // Stores the header maps of newMaps in the file attribute of the project directory
  private fun serialize(attribute: FileAttribute, projectFile: VirtualFile, newMaps: MapsCache) {
    try {
      attribute.writeAttribute(projectFile)?.use { dos ->

        val builder = newMaps as? Builder ?: return@use
        // The global indices version comes first, so deserialize can reject data written under
        // another version.
        dos.writeLong(FileSymbolTableSerializationVersion.INSTANCE.globalIndicesVersion)
        Output(dos).use {
          // Only the header maps are stored; the file pointers are recreated on load.
          mapSerializer.kryo.writeObjectOrNull(it, builder.map.mapValues { it.value.first }, mapSerializer.mapsSerializer)
        }
      }
    }
    catch (ex: KryoException) {
      // Failures are only logged, and the in-memory cache stays as installed.
      mapSerializer.LOG.warn(ex)
    }
    catch (ex: IOException) {
      mapSerializer.LOG.warn(ex)
    }
  }

  private fun deserialize(attribute: FileAttribute, projectFile: VirtualFile): MapsCache? {
    val map = try {
      attribute.readAttribute(projectFile)?.use { dis ->

        if (dis.available() == 0 || dis.readLong() != FileSymbolTableSerializationVersion.INSTANCE.globalIndicesVersion) {
          return@use null
        }

        Input(dis).use {
          mapSerializer.kryo.readObjectOrNull(it, Map::class.java, mapSerializer.mapsSerializer) as? Map<VirtualFile, OCHeaderMap>
        }
      }
    }
    catch (ex: KryoException) {
      mapSerializer.LOG.warn(ex); null
    }
    catch (ex: IOException) {
      mapSerializer.LOG.warn(ex); null
    }

    if (map == null) {
      return null
    }

    // Rebuilds a Builder so each entry gets a fresh pointer parented to it; the caller owns and
    // must dispose the result.
    val result = Builder()
    map.forEach { file, headerMap ->
      this.set(result, file, headerMap)
    }

    return result
  }

  private fun set(builder: Builder, key: VirtualFile, value: OCHeaderMap) {
    // The pointer is parented to the builder and reports to the watcher, so it is released when
    // the builder is disposed.
    builder.map[key] = value to filePointerManager.create(key, builder, watcher)
  }

  fun getInternalCache(): Map<VirtualFile, Pair<OCHeaderMap, VirtualFilePointer>>? {
    // Gives null when no cache is live or the live cache is not a Builder.
    return (this.cache as? Builder)?.map
  }

  fun getInternalWatcher(): OCHeaderMapWatcher? {
    return this.watcher
  }

  fun <T> unsafeDeserialize(inspect: (Map<VirtualFile, Pair<OCHeaderMap, VirtualFilePointer>>?) -> T): T {
    // Reads the persisted maps independently of the live cache and disposes them after inspect
    // returns, so inspect must not keep the pointers; throws if the base directory cannot hold
    // attributes.
    val deserialized = this.deserialize(this.getFileAttribute(), this.getDataStoreFile()!!)

    return try {
      inspect((deserialized as? Builder)?.map)
    }
    finally {
      deserialized?.let(Disposer::dispose)
    }
  }

  fun unsafeDropCache() {
    synchronized(this) {
      // Leaves stored data untouched, so the next replaceAllAndResolve takes the persisted maps as
      // its old side.
      this.cache?.let(Disposer::dispose)
      this.cache = null
    }
  }

  fun unsafeDropSerializedData() {
    synchronized(this) {
      // Opens and closes the write stream without writing a payload, so deserialize then sees an
      // empty stream and returns null.
      this.getFileAttribute().writeAttribute(this.getDataStoreFile()!!).close()
    }
  }
}
