/*
 * Keeps an in-memory cache of parsed clang header maps, keyed by header map file, and keeps a
 * per-project stored copy so the cache can be restored in a later session. load and
 * replaceAllAndResolve rebuild the whole cache, taking the previous state from memory, else from
 * storage, else empty; the invalidate methods do nothing until a cache exists. Every change goes
 * through updateCache, which under a lock fills a new MapsCache, publishes it, collects include
 * names whose mapping changed, has FileSymbolTablesCache invalidate them, writes the new cache and
 * disposes the old one. Each entry carries a VirtualFilePointer whose listener is the watcher
 * created by initialize at startup.
 */
package com.jetbrains.cidr.lang.hmap

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.project.stateStore
import com.intellij.util.PathUtil
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache
import com.jetbrains.cidr.lang.symbols.symtable.serialization.FileSymbolTableSerializationVersion
import com.jetbrains.cidr.lang.symbols.symtable.serialization.PersistentByteStorage
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
class OCHeaderMapManager(val project: Project) : Disposable.Default {
  /**
   * Read without locking by getHeaderMap and cachedFiles; written only inside synchronized blocks.
   * It stays null until a replace succeeds, and until then the invalidate methods are no-ops.
   */
  @Volatile
  private var cache: MapsCache? = null
  /**
   * Used as the listener of every file pointer created in set, so entries made before initialize
   * runs, or while it is skipped, get a null listener.
   */
  private var watcher: OCHeaderMapWatcher? = null

  private val mapSerializer by lazy { OCHeaderMapSerializer() }
  private val storage = PerProjectStorage(project)

  fun initialize() {
    if (OCLanguageUtilsBase.isCppSupportDisabled(project) || watcherDisabled) return

    watcher = OCHeaderMapWatcher(this)
  }

  companion object {
    private const val ID = "clang_header_maps"
    /**
     * Passed to PersistentByteStorage.create; it is separate from the globalIndicesVersion header
     * written at the start of each stored record.
     */
    private const val Version = 19

    @set:TestOnly
    var watcherDisabled: Boolean = false

    @set:TestOnly
    var skipInvalidation: Boolean = false

    @JvmStatic
    fun getInstance(project: Project): OCHeaderMapManager = project.getService(OCHeaderMapManager::class.java)

    @JvmStatic
    fun isHeaderMap(self: HeadersSearchPath): Boolean =
      FileTypeRegistry.getInstance().getFileTypeByFileName(PathUtil.getFileName(self.path)) === OCHeaderMapFileType

    @JvmStatic
    fun VirtualFile.isHeaderMap(): Boolean =
      FileTypeRegistry.getInstance().getFileTypeByFileName(nameSequence) === OCHeaderMapFileType
  }

  class InitializationActivity : StartupActivity.DumbAware {
    override fun runActivity(project: Project) {
      getInstance(project).initialize()
    }
  }

  fun isSupported(
    configuration: OCResolveConfiguration,
    kind: OCLanguageKind,
    sourceFile: VirtualFile?
  ): Boolean {
    val compilerKind = configuration.getCompilerSettings(kind, sourceFile).compilerKind
    return compilerKind == ClangCompilerKind || compilerKind == AppleClangCompilerKind
  }

  fun load(allHeaderRoots: Set<HeadersSearchRoot>) {
    // Roots that are not HeaderMapRoot or have no virtual file are dropped; cached maps not among
    // the remaining files disappear from the cache.
    replaceAllAndResolve(allHeaderRoots.mapNotNullTo(CollectionFactory.createSmallMemoryFootprintSet<VirtualFile>()) {
      (it as? HeaderMapRoot)?.virtualFile
    })
  }

  fun getHeaderMap(root: HeaderMapRoot): OCHeaderMap? {
    val virtualFile = root.virtualFile ?: return null
    // Null both when no cache is loaded yet and when this file is not cached.
    return cache?.get(virtualFile)
  }

  fun resolveInclude(root: HeaderMapRoot, path: String): String? =
    getHeaderMap(root)?.get(path)

  internal val cachedFiles: Set<VirtualFile> get() = cache?.keys.orEmpty()

  // Drops the given header maps from the cache, invalidates index for their includes and updates data store.
  fun invalidate(keys: Set<VirtualFile>) = runReadAction {
    // Copies every entry except the given keys, and updateCache checks only those keys, so every
    // include name of a removed map becomes dirty.
    invalidateAndUpdateExistingCache(keys) { oldMaps, newMaps ->
      for (key in oldMaps.keys) {
        if (key !in keys) {
          newMaps.set(key, oldMaps.get(key)!!)
        }
      }
    }
  }

  /**
   * Read all header maps and replace the entire cache.
   */
  fun replaceAllAndResolve(keys: Set<VirtualFile>) = runReadAction {
    val dataStoreFile = dataStoreFile ?: return@runReadAction
    // Using the stored copy as the old state lets a fresh session detect includes that changed
    // since the data was written. No key restriction is passed, so both old and new keys are
    // compared.
    val oldMaps = cache ?: deserialize(dataStoreFile) ?: MapsCache.Empty
    updateCache(oldMaps) { _, newMaps ->
      for (key in keys) {
        newMaps.set(key, readHeaderMap(key))
      }
    }
  }

  // Re-reads the given header maps, adding those that are not cached yet; other entries are kept.
  fun invalidateAndResolve(keys: Set<VirtualFile>) = runReadAction {
    invalidateAndUpdateExistingCache(keys) { oldMaps, newMaps ->
      for (key in ContainerUtil.union(oldMaps.keys, keys)) {
        // The union makes keys that were not cached yet into new entries.
        newMaps.set(key, if (key in keys) readHeaderMap(key) else oldMaps.get(key)!!)
      }
    }
  }

  // Re-reads the given header maps that are already cached; other entries are kept.
  fun invalidateAndResolveExisting(keys: Set<VirtualFile>) = runReadAction {
    invalidateAndUpdateExistingCache(keys) { oldMaps, newMaps ->
      for (key in oldMaps.keys) {
        // Keys that are not already cached are ignored.
        newMaps.set(key, if (key in keys) readHeaderMap(key) else oldMaps.get(key)!!)
      }
    }
  }

  // If there is a cache, store new entries, invalidate index and serialize data.
  // Pass keys to restrict the invalidation to a set of header maps.
  private inline fun invalidateAndUpdateExistingCache(
    keys: Set<VirtualFile>,
    fill: (MapsCache, MapsCache.Builder) -> Unit,
  ) {
    val cache = cache ?: return
    updateCache(cache, keys, fill)
  }

  // Store new entries, invalidate index and serialize data.
  // Pass keys to restrict the invalidation to a set of header maps.
  private inline fun updateCache(
    oldMaps: MapsCache,
    restrictToKeys: Set<VirtualFile>? = null,
    fill: (MapsCache, MapsCache.Builder) -> Unit,
  ) {
    // The lock orders concurrent updates; fill runs inside it, and callers must hold read access.
    synchronized(this) {
      ApplicationManager.getApplication().assertReadAccessAllowed()
      if (project.isDisposed) return
      val projectFile = dataStoreFile ?: return

      val newMaps = MapsCache.Builder(this)
      fill(oldMaps, newMaps)
      // The new cache is published before the dirty check and the write, so readers see it even if
      // invalidation throws, while finally still disposes the old cache.
      cache = newMaps
      try {
        val dirtyIncludes = CollectionFactory.createFilePathSet()
        for (key in restrictToKeys ?: ContainerUtil.union(oldMaps.keys, newMaps.keys)) {
          checkForDirtyIncludes(key, oldMaps, newMaps, dirtyIncludes)
        }
        // The second clause covers a first fill with no dirty names: from Empty to one file whose
        // map has no entries, nothing is collected, yet the data is still written.
        if (dirtyIncludes.isNotEmpty() || oldMaps.keys.isEmpty() && newMaps.keys.isNotEmpty()) {
          if (!skipInvalidation) {
            FileSymbolTablesCache.getInstance(project).invalidateDirtyIncludes(dirtyIncludes, true)
          }
          serialize(projectFile, newMaps)
        }
      }
      finally {
        // The old cache is the parent disposable of its entries' pointers, so disposing it
        // releases them; a cache read from storage is disposed here as well.
        Disposer.dispose(oldMaps)
      }
    }
  }

  // Collects the include names whose mapping differs between the old and the new header map of the file.
  private fun checkForDirtyIncludes(
    file: VirtualFile,
    oldMaps: MapsCache,
    newMaps: MapsCache,
    dirtyIncludes: MutableSet<String>,
  ) {
    val oldMap = oldMaps.get(file)
    val newMap = newMaps.get(file)
    // A file present on only one side marks all of that side's names dirty. Example: old
    // {a.h→x/a.h}, new {a.h→y/a.h, b.h→b.h} gives {a.h, b.h}; absent on both sides adds nothing.
    if (oldMap == null || newMap == null) {
      val map = oldMap ?: newMap ?: return
      dirtyIncludes.addAll(map.keySet())
    } else {
      for (it in ContainerUtil.union(oldMap.keySet(), newMap.keySet())) {
        if (oldMap.get(it) != newMap.get(it)) {
          dirtyIncludes.add(it)
        }
      }
    }
  }

  /**
   * An unreadable file is cached as an empty map instead of being left out.
   */
  private fun readHeaderMap(file: VirtualFile): OCHeaderMap =
    OCHeaderMaps.readFromFile(file) ?: OCHeaderMap.emptyMap()

  // The project base directory, used as the key file of the persistent storage.
  private val dataStoreFile: VirtualFile?
    get() {
      val virtualFile =
        LocalFileSystem.getInstance().findFileByNioFile(project.stateStore.projectBasePath)
      // Storage records are keyed by file, so a base directory without a file id yields null, and
      // updates and replaces then return early.
      return virtualFile?.takeIf { it is VirtualFileWithId }
    }

  private fun serialize(dataStoreFile: VirtualFile, map: MapsCache) {
    mapSerializer.apply {
      try {
        storage
          .outputStream(dataStoreFile)
          .use { os ->
            val builder = (map as? MapsCache.Builder) ?: return
            val kryo = kryo
            // The version header comes first, then the file-to-map table with its pointers
            // dropped; deserialize reads them in the same order.
            os.writeLong(FileSymbolTableSerializationVersion.globalIndicesVersion)
            Output(os).use { op ->
              kryo.writeObjectOrNull(
                op,
                builder.map.mapValues { it.value.first },
                mapsSerializer
              )
            }
          }
      } catch (e: KryoException) {
        // Write failures are only logged; the in-memory cache stays in use.
        LOG.warn(e)
      } catch (e: IOException) {
        LOG.warn(e)
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun deserialize(dataStoreFile: VirtualFile): MapsCache? {
    val maps = mapSerializer.run {
      try {
        (storage.inputStream(dataStoreFile) ?: return null)
          .use { di ->
            if (di.available() == 0) return null

            val version = di.readLong()
            // Data written under another index version is ignored, so callers start from an empty
            // cache.
            if (version != FileSymbolTableSerializationVersion.globalIndicesVersion) {
              return null
            }

            Input(di).use { ip ->
              kryo.readObjectOrNull(ip, MutableMap::class.java, mapsSerializer)
                // A stored value of any other type also becomes null through the safe cast.
                as? MutableMap<VirtualFile, OCHeaderMap>
            }
          }
      } catch (e: KryoException) {
        LOG.warn(e)
        null
      } catch (e: IOException) {
        LOG.warn(e)
        null
      }
    } ?: return null

    // Fresh pointers are created for every restored file; the caller owns the result and must
    // dispose it.
    val result = MapsCache.Builder(this)
    for ((key, value) in maps) {
      result.set(key, value)
    }
    return result
  }

  private fun MapsCache.Builder.set(key: VirtualFile, value: OCHeaderMap) {
    // The Builder is the pointer's parent disposable, so the pointer lives as long as that cache.
    map[key] = value to VirtualFilePointerManager.getInstance().create(key, this, watcher)
  }

  @TestOnly
  fun getInternalCache(): Map<VirtualFile, Pair<OCHeaderMap, VirtualFilePointer>>? =
    (cache as? MapsCache.Builder)?.map

  @TestOnly
  fun getInternalWatcher(): OCHeaderMapWatcher? = watcher

  @TestOnly
  fun <T> unsafeDeserialize(inspect: (Map<VirtualFile, Pair<OCHeaderMap, VirtualFilePointer>>?) -> T): T {
    // The restored cache is disposed after inspect returns or throws.
    val cache = deserialize(dataStoreFile!!)
    try {
      return inspect((cache as? MapsCache.Builder)?.map)
    } finally {
      if (cache != null) {
        Disposer.dispose(cache)
      }
    }
  }

  @TestOnly
  fun unsafeDropCache() {
    synchronized(this) {
      cache?.let { Disposer.dispose(it) }
      cache = null
    }
  }

  @TestOnly fun unsafeDropSerializedData() {
    synchronized(this) {
      // Opening and closing the stream without writing leaves an empty record.
      storage.outputStream(dataStoreFile!!).close()
    }
  }

  private class PerProjectStorage(project: Project) {
    private val storage = PersistentByteStorage.create(Version)
    /**
     * Combining the fixed id with the project location hash gives each project its own record in
     * the shared storage.
     */
    private val projectKeyId = ID + project.locationHash

    fun outputStream(file: VirtualFile): DataOutputStream =
      storage.outputStream(file, projectKeyId)

    fun inputStream(file: VirtualFile): DataInputStream? =
      storage.inputStream(file, projectKeyId)
  }
}
