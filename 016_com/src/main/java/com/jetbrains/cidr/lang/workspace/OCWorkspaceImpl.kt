/*
 * Keeps the project's resolve configurations, grouped by client key, in one StateHolder snapshot
 * that is replaced as a whole on each update, and stores that snapshot in a binary state file.
 * initComponent loads the file and deletes it if loading fails, and save writes it back unless
 * nothing needs writing. A client edits through ModifiableModelImpl: it changes configuration
 * models, calls preCommit to compute compiler keys, indexing clusters and header search roots,
 * then calls commit. Commit compares the result with the old state and installs a new per-client
 * WorkspaceStateHolder. Each holder owns its file pointers, which are disposed once that holder is
 * replaced.
 */
package com.jetbrains.cidr.lang.workspace

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.FastInput
import com.esotericsoftware.kryo.io.FastOutput
import com.intellij.configurationStore.SettingsSavingComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.BaseComponent
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.delete
import com.intellij.util.io.inputStream
import com.intellij.util.io.isFile
import com.intellij.util.io.outputStream
import com.intellij.util.io.sizeOrNull
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootFactory
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly
import java.io.IOException
import java.nio.file.Path
import java.util.Collections

class OCWorkspaceImpl(
  val project: Project
) : OCWorkspace, SettingsSavingComponent, Disposable, BaseComponent {

  /**
   * Stays false until initComponent finishes, unless set through a test-only path. Until then
   * doUpdateState skips the write-access assertion and fireEvents sends nothing, so the initial
   * load neither needs a write action nor notifies listeners.
   */
  @Volatile
  private var initialized = false

  /**
   * Readers take one snapshot of this reference, and updates assign a whole new StateHolder, so a
   * reader never sees a half-built state.
   */
  @Volatile
  private var state: StateHolder = StateHolder.EMPTY

  /**
   * Parent of the file pointers of every installed workspace state; it is registered under the
   * project, so those pointers are released with the project or by dispose().
   */
  private val mainDisposable: Disposable = Disposer.newDisposable()

  private val serializer: OCWorkspaceSerializer by lazy { createSerializer() }

  init {
    Disposer.register(project, mainDisposable)
  }

  private val modificationTrackersImpl: OCWorkspaceModificationTrackersImpl = OCWorkspaceModificationTrackersImpl(project)

  @TestOnly
  constructor(project: Project, initialized: Boolean) : this(project) {
    this.initialized = initialized
  }

  @TestOnly
  fun setInitialized() {
    initialized = true
  }

  /**
   * Gives 0 for an unknown client key; save treats version 0 with no configurations as a reset
   * client.
   */
  override fun getClientVersion(clientKey: String): Int {
    return state.workspaceStates[clientKey]?.workspaceData?.clientVersion ?: 0
  }

  override fun getConfigurations(): List<OCResolveConfiguration> {
    // Unchecked cast that exposes the snapshot's configuration list as the interface type without
    // copying it.
    @Suppress("unchecked_cast")
    return state.configurations as List<OCResolveConfiguration>
  }

  override fun getConfigurations(clientKey: String): List<OCResolveConfiguration> {
    return state.workspaceStates[clientKey]?.configurations ?: emptyList()
  }

  override fun getConfigurationById(id: String): OCResolveConfiguration? {
    return state.configurationIds[id]
  }

  override fun getConfigurationsForFile(sourceFile: VirtualFile): List<OCResolveConfiguration> {
    sourceFile.let {
      // Only files with a persistent VFS id can be looked up in the id cache; any other file
      // yields an empty list.
      val id = (it as? VirtualFileWithId)?.id ?: return emptyList()
      return state.cache.idsToConfigurations[id] ?: emptyList()
    }
  }

  override fun getConfigurationsForFile(sourceFileUrl: String): List<OCResolveConfiguration> {
    return state.cache.urlsToConfigurations[sourceFileUrl] ?: emptyList()
  }

  override fun getModifiableModel(clientKey: String, clear: Boolean): OCWorkspace.ModifiableModel {
    // With clear set, the stored state is ignored, so the model starts empty and committing it
    // replaces everything for this client.
    val originalState = if (clear) null else state.workspaceStates[clientKey]
    return ModifiableModelImpl(this, clientKey, originalState ?: WorkspaceStateHolder.createNewEmptyState())
  }

  override fun getModificationTrackers(): OCWorkspaceModificationTrackers {
    return modificationTrackersImpl
  }

  override fun initComponent() {
    // The default project keeps no workspace state and has no state file.
    if (project.isDefault) return

    val stateFile = stateFile
    // The cache is cleared before any state is loaded.
    OCWorkspaceCacheInvalidator.clearCache(project)
    if (stateFile.isFile()) {
      try {
        load(stateFile)
      }
      catch (e: ProcessCanceledException) {
        // Cancellation is rethrown so it is not treated as a corrupt file and does not cause the
        // file to be deleted.
        throw e
      }
      catch (e: Throwable) {
        try {
          val message = "Cannot load OCWorkspace: $stateFile"
          if (e is IOException) LOG.warn(message, e) else LOG.error(message, e)
        } finally {
          // Deleting in finally means a file that failed to load is not tried again on the next
          // start, even if logging throws.
          stateFile.delete()
        }
      }
    }
    // Set only after loading, so the updateFullState call made during load skips the write-access
    // check and fires no events.
    initialized = true
  }

  override fun dispose() {
    Disposer.dispose(mainDisposable)
  }

  override suspend fun save() {
    if (project.isDefault) return

    // A local snapshot keeps every check and the write below on the same state, even if a commit
    // replaces the field meanwhile.
    val state = state
    val stateFile = stateFile
    
    // This is also true when there are no client states at all, so an empty workspace deletes the
    // file rather than writing it.
    val allReset = state.workspaceStates.values.all { it.workspaceData.clientVersion == 0 && it.configurations.isEmpty() }

    if (allReset) {
      stateFile.delete()
      return
    }

    // Skips the write when the cached file data is still valid and the file is newer than the
    // state. updateFilesCache clears the valid flag, which forces a rewrite.
    if (state.isStateCacheValid && stateFile.toFile().lastModified() > state.timestamp) return

    // The file is written on the IO dispatcher.
    withContext(Dispatchers.IO) {
      val before = System.currentTimeMillis()
      try {
        write(state, stateFile)
        // Marks the state as matching the file, so later saves return early until the state or its
        // file cache changes.
        state.markStateCacheValid(true)
        LOG.debug(
          "OCWorkspace saved in " +
          StringUtil.formatDuration(System.currentTimeMillis() - before) +
          ", size = " + StringUtil.formatFileSize(stateFile.sizeOrNull()) +
          ", timestamp = " + state.timestamp +
          ", state file timestamp = " + stateFile.toFile().lastModified()
        )
      }
      catch (e: IOException) {
        LOG.warn("Cannot save OCWorkspace: $stateFile", e)
      }
      catch (e: ClassNotFoundException) {
        LOG.warn("Cannot save OCWorkspace: $stateFile", e)
      }
    }
  }

  val stateFile: Path get() = stateFile(project)

  /**
   * Layout: format marker 45, state timestamp, client count, then each key followed by its
   * serializer data. load rejects any other marker. Kryo failures become IOException so that
   * save's handler catches them.
   */
  @Throws(IOException::class)
  private fun write(state: StateHolder, stateFile: Path) {
    try {
      FastOutput(stateFile.outputStream(), 65536).use { out ->
        out.writeInt(45)
        out.writeLong(state.timestamp)
        out.writeInt(state.workspaceStates.size)
        for ((key, workspaceState) in state.workspaceStates) {
          out.writeString(key)
          val data = ArrayList<ConfigurationData>(workspaceState.configurations.size)
          for (resolveConfiguration in workspaceState.configurations) {
            data.add(resolveConfiguration.data)
          }
          serializer.writeStateData(out, workspaceState.workspaceData, data)
        }
      }
    }
    catch (e: KryoException) {
      throw IOException(e)
    }
  }

  @Throws(IOException::class)
  private fun load(stateFile: Path) {
    // Collects every pointer set created during reading; the finally block disposes whatever is
    // still listed, so a failure part-way leaks no pointers.
    val allFilePointers = ArrayList<OCWorkspaceFilePointers>()
    try {
      FastInput(stateFile.inputStream(), 65536).use { ins ->
        val internalVersion = ins.readInt()
        // A different format marker makes the call return quietly, which leaves the state empty
        // and keeps the file.
        if (internalVersion != 45) return

        val timestamp = ins.readLong()

        val size = ins.readInt()

        val interner = OCWorkspaceInterner()
        val map = linkedMapOf<String, WorkspaceStateHolder>()
        for (i in 0 until size) {
          val key = ins.readString()

          val filePointers = OCWorkspaceFilePointers().also { allFilePointers.add(it) }
          val (data, configurationsData) = serializer.readStateData(ins, project, filePointers)
          // A vetoed client is skipped, and its pointer set is removed from the list and disposed
          // at once.
          if (OCWorkspaceDeserializingVetoCondition.shouldDiscard(key, data.clientVersion)) {
            allFilePointers.remove(filePointers)
            Disposer.dispose(filePointers)
            continue
          }
          val configurations = configurationsData.map {
            OCResolveConfigurationImpl(project, it.unmodifiableCopy(interner, filePointers))
          }
          // If a key appears twice in the file, the first entry is kept.
          map.putIfAbsent(key, WorkspaceStateHolder.newStateWith(data.unmodifiableCopy(), configurations, filePointers))
        }
        // Diff 0 means no change event is fired for the loaded state.
        updateFullState(StateHolder.newStateWith(timestamp, map), 0)
      }
      // After a successful install the installed state owns the pointers, so the list is emptied
      // before finally runs.
      allFilePointers.clear()
    }
    catch (e: KryoException) {
      throw IOException(e)
    }
    finally {
      allFilePointers.forEach { Disposer.dispose(it) }
    }
  }

  /**
   * Describes one update: the snapshot to publish, the holders whose pointers must be disposed,
   * and the holders whose pointers must be registered and initialised.
   */
  private data class StateChange(
    val newState: StateHolder,
    val outdatedWorkspaceStates: Collection<WorkspaceStateHolder>,
    val newWorkspaceStates: Collection<WorkspaceStateHolder>
  )

  /**
   * The order of steps matters. New pointers are parented to mainDisposable, and the file cache is
   * built, before the snapshot is published, so readers never see a state without its cache.
   * Replaced pointers are disposed only after the swap. Events go out next, and the new pointers
   * are initialised last, after the state that owns them is visible.
   */
  private fun doUpdateState(diff: Int, getChange: StateHolder.() -> StateChange) {
    if (initialized) ApplicationManager.getApplication().assertWriteAccessAllowed()
    val (newState, outdatedWorkspaceStates, newWorkspaceStates) = state.getChange()
    newWorkspaceStates.forEach { Disposer.register(mainDisposable, it.filePointers) }
    newState.buildOrUpdateFilesCache()
    state = newState
    outdatedWorkspaceStates.forEach { Disposer.dispose(it.filePointers) }
    fireEvents(diff)
    newWorkspaceStates.forEach { it.filePointers.init(this) }
  }

  private fun updateFullState(newState: StateHolder, diff: Int) = doUpdateState(diff) {
    // Every current holder becomes outdated, which during load is only the empty initial state.
    StateChange(newState, state.workspaceStates.values, newState.workspaceStates.values)
  }

  internal fun updateWorkspaceState(key: String, newWorkspaceState: WorkspaceStateHolder, diff: Int) = doUpdateState(diff) {
    val oldWorkspaceState = workspaceStates[key]
    // Map.plus keeps insertion order and replaces an existing key in place, so the other clients
    // keep their order.
    val newWorkspaceStates = LinkedHashMap(workspaceStates + (key to newWorkspaceState))
    StateChange(
      StateHolder.newStateWith(System.currentTimeMillis(), newWorkspaceStates),
      listOfNotNull(oldWorkspaceState),
      listOf(newWorkspaceState)
    )
  }

  internal fun fireEvents(diff: Int) {
    // Each bit of diff becomes one event flag. For example, diff 9 (1 or 8) sets the first and
    // fourth flags and leaves the other two false.
    if (initialized && diff != 0) {
      modificationTrackersImpl.fireWorkspaceChanged(
        OCWorkspaceEventImpl(
          (diff and 1) == 1,
          (diff and 2) == 2,
          (diff and 4) == 4,
          (diff and 8) == 8
        )
      )
    }
  }

  internal fun updateFilesCache(updatedPointers: Array<VirtualFilePointer>?) {
    // When rebuilding the cache changes it, the saved file no longer matches, so the valid flag is
    // cleared and the next save writes again.
    if (state.buildOrUpdateFilesCache(updatedPointers)) state.markStateCacheValid(false)
  }

  /**
   * A one-shot editor for one client key. It must be used in the order preCommit, then commit; any
   * call out of that order is logged and ignored.
   */
  class ModifiableModelImpl(
    private val owner: OCWorkspaceImpl,
    private val key: String,
    originalState: WorkspaceStateHolder
  ) : OCWorkspace.ModifiableModel {

    private enum class State {
      DEFAULT,
      PRE_COMMITTED,
      COMMITTED
    }

    private val started: Long = System.currentTimeMillis()

    private var state: State = State.DEFAULT

    /**
     * Replaced by a fresh set in preCommit. The final set is handed to the workspace state on a
     * committing commit, and disposed otherwise.
     */
    private var filePointers: OCWorkspaceFilePointers = OCWorkspaceFilePointers()

    override val interner: OCWorkspaceInterner = OCWorkspaceInterner()

    /**
     * The edits go to a mutable copy, so the stored state is not touched before commit.
     */
    private val mutableData: WorkspaceData = originalState.workspaceData.mutableCopy()

    private val configurations: LinkedHashMap<String, OCResolveConfigurationImpl.ModifiableModelImpl>

    init {
      configurations = linkedMapOf()
      for (c in originalState.configurations) {
        // Existing configurations are wrapped under their uniqueId, sharing this model's pointer
        // set and interner.
        configurations[c.uniqueId] = OCResolveConfigurationImpl.ModifiableModelImpl(c, filePointers, interner)
      }
    }

    private val project: Project get() = owner.project

    override fun setClientVersion(version: Int) {
      mutableData.clientVersion = version
    }

    override fun clear() {
      mutableData.clear()
      configurations.clear()
    }

    override fun getConfigurations(): List<OCResolveConfiguration.ModifiableModel> {
      return Collections.unmodifiableList(configurations.values.toList())
    }

    override fun getConfigurationById(id: String): OCResolveConfiguration.ModifiableModel? {
      return configurations[id]
    }

    override fun addConfiguration(
      id: String,
      name: String,
      variant: OCVariant?,
      fileSeparators: CidrFileSeparators
    ): OCResolveConfiguration.ModifiableModel {
      // A duplicate id fails with IllegalStateException instead of replacing the existing model.
      check(!configurations.containsKey(id)) { "Configuration with id '$id' already exists" }
      val displayName: String = OCResolveConfigurationImpl.getConfigurationDisplayName(name, variant)
      val data: ConfigurationData = ConfigurationData(
        id,
        name,
        variant,
        displayName,
        fileSeparators,
        CompilerSettingsData(),
        emptyMap(),
        emptyMap(),
        null
      )

      val model = OCResolveConfigurationImpl.ModifiableModelImpl(
        OCResolveConfigurationImpl(project, data),
        filePointers, interner,
      )

      configurations[model.uniqueId] = model
      return model
    }

    override fun removeConfiguration(configuration: OCResolveConfiguration.ModifiableModel) {
      // Removal is by uniqueId; an unknown configuration is ignored.
      configurations.remove(configuration.uniqueId)
    }

    override fun preCommit() {
      checkNoDispatch()
      if (state != State.DEFAULT) {
        LOG.error("Wrong state: $state")
        return
      }
      state = State.PRE_COMMITTED

      // The old set is swapped for a fresh one here, and the finally block disposes it even if the
      // computation fails or is cancelled.
      val oldFilePointers: OCWorkspaceFilePointers = filePointers
      filePointers = OCWorkspaceFilePointers()

      try {
        // Header search roots are memoised per path, so a path shared by many settings creates its
        // root and its pointers only once.
        val alreadyCreatedHeaderPaths = hashMapOf<HeadersSearchPath, HeadersSearchRoot>()

        val cache = OCWorkspaceSerializer(true)

        val digest = DigestUtil.md5()

        val clusterContext = ClusterCalculator()

        var counter = 0
        var digestTime = 0L
        // A maximum buffer size of -1 lets the Kryo buffer grow as needed, however large a
        // settings entry is.
        FastOutput(65536, -1).use { out ->
          for (configuration in configurations.values) {
            for (compilerSettingsData in configuration.getCompilerSettingsToCollect()) {
              ProgressManager.checkCanceled()
              counter++
              val before = System.currentTimeMillis()
              try {
                compilerSettingsData.mergedSettings.clearCalculated()
                cache.writeCompilerSettingsDataDirectly(
                  out,
                  compilerSettingsData.languageKind,
                  compilerSettingsData.mergedSettings
                )
                // The compiler key is the MD5 hex of the serialized merged settings, so settings
                // that serialize to the same bytes get the same key.
                digest.update(out.getBuffer(), 0, out.position())
                compilerSettingsData.originalSettings.calculatedCompilerKey = CompilerSettingsKey(StringUtil.toHexString(digest.digest()))
                digest.reset()
                // Clearing the buffer makes each digest cover only the current settings entry.
                out.clear()

                // The indexing cluster is a second digest, which ClusterCalculator feeds from the
                // merged settings.
                clusterContext.calculateCluster(compilerSettingsData.mergedSettings, digest)
                compilerSettingsData.originalSettings.calculatedIndexingCluster = CompilerSettingsKey(StringUtil.toHexString(digest.digest()))
                digest.reset()
                digestTime += System.currentTimeMillis() - before
              }
              catch (e: IOException) {
                throw RuntimeException(e)
              }

              // Settings without header search paths get null roots.
              compilerSettingsData.originalSettings.calculatedHeadersSearchRoots = compilerSettingsData.originalSettings.headerSearchPaths
                ?.let { paths ->
                  HeadersSearchRoots.create(
                    paths.map {
                      ProgressManager.checkCanceled()
                      alreadyCreatedHeaderPaths[it] ?: ReadAction.compute<HeadersSearchRoot, RuntimeException> {
                        // A disposed project aborts preCommit as a cancellation.
                        if (project.isDisposed) {
                          throw ProcessCanceledException()
                        }
                        // Pointers for include roots come from the new pointer set, which commit
                        // hands to the workspace state.
                        HeadersSearchRootFactory.createSearchRoot(it, project) { url ->
                          filePointers.createFor(url, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
                        }
                      }.also { headersSearchRoot -> alreadyCreatedHeaderPaths[it] = headersSearchRoot }
                    }
                  )
                } 

            }

            // Enabled languages are those with custom language settings, plus the language of
            // every source file.
            configuration.mutableData.calculatedEnabledLanguages = buildSet {
              for ((languageKind, languageData) in configuration.mutableData.languagesData) {
                if (languageData.hasCustomSettings()) {
                  add(languageKind)
                }
              }
              for (data in configuration.mutableData.sourcesData.values) {
                add(data.languageKind)
              }
            }
          }
        }
        if (LOG.isDebugEnabled) {
          LOG.debug("Compiler key calculation for " + counter + " settings took " + StringUtil.formatDuration(digestTime))
        }

        // One shared interner for all models in this pre-commit pass.
        val interner = OCWorkspaceInterner()
        for (model in configurations.values) {
          model.preCommit(interner, filePointers)
        }
      }
      finally {
        Disposer.dispose(oldFilePointers)
      }
    }

    override fun commit(): Boolean {
      if (state != State.PRE_COMMITTED) {
        LOG.error("Wrong state: $state")
        return false
      }
      state = State.COMMITTED

      val workspaceState = owner.state.workspaceStates[key]
      val oldConfigurations = (workspaceState?.configurations ?: emptyList()).associateBy { c -> c.uniqueId }
      val oldConfigData = oldConfigurations.mapValues { (_, conf) -> conf.data }
      val oldClientVersion = workspaceState?.workspaceData?.clientVersion

      // Bits come from comparing the stored configuration data with the edited models.
      var diff = mapDiff(oldConfigData, configurations, 1, commitDiff)

      val clientVersion = mutableData.clientVersion
      // Bit 8 is set when the client had no stored state or its version changed.
      if (oldClientVersion == null || clientVersion != oldClientVersion) {
        diff = diff or 8
      }
      
      // An unchanged client with existing configurations commits nothing and drops the new
      // pointers. A client with no configurations still commits, so its state entry and version
      // get stored.
      if (diff == 0 && oldConfigData.isNotEmpty()) {
        Disposer.dispose(filePointers)
        if (LOG.isDebugEnabled) {
          LOG.debug("OCWorkspace not changed. Setup took  " + StringUtil.formatDuration(System.currentTimeMillis() - started))
        }
        return false
      }

      val configurations = configurations.values.map { conf ->
        conf.owner.data = conf.mutableData
        val result = conf.owner
        val existing = oldConfigurations[conf.owner.uniqueId]
        if (existing != null) {
          existing.data = result.data
        }
        existing ?: result
      }

      owner.updateWorkspaceState(
        key,
        WorkspaceStateHolder.newStateWith(
          mutableData.unmodifiableCopy(),
          ContainerUtil.unmodifiableOrEmptyList(configurations),
          filePointers,
        ),
        diff
      )

      if (LOG.isDebugEnabled) {
        LOG.debug("OCWorkspace setup took  " + StringUtil.formatDuration(System.currentTimeMillis() - started))
      }
      return true
    }

    override fun dispose() {
      // After commit the pointers belong to the workspace state, or were already disposed by an
      // unchanged commit, so they must not be disposed here.
      if (state == State.COMMITTED) return
      Disposer.dispose(filePointers)
    }
  }

  companion object {
    @JvmStatic
    fun getInstanceImpl(project: Project): OCWorkspaceImpl {
      // The cast assumes the registered OCWorkspace component is this implementation.
      return project.getComponent(OCWorkspace::class.java) as OCWorkspaceImpl
    }
  }
}
