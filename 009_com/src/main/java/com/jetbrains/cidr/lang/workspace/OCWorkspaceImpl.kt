/*
 * Keeps the project's C-family resolve configurations as one snapshot (`StateHolder`) per
 * workspace, split by client key, and swaps in a whole new snapshot on each update. A client gets
 * a `ModifiableModelImpl` and edits a mutable copy. It calls `preCommit` to compute
 * compiler-settings digests, cluster keys and header search roots, then `commit`, which passes a
 * new `WorkspaceStateHolder` to `updateWorkspaceState`. `doUpdateState` runs every update in a
 * fixed order: register the new file pointers, rebuild the files cache, publish the snapshot,
 * dispose outdated pointers, fire events, and only then initialize the new pointers. The snapshot
 * is written to a binary Kryo file on `save` and read back in `initComponent`; a file that fails
 * to load is deleted.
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
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.delete
import com.intellij.util.io.exists
import com.intellij.util.io.inputStream
import com.intellij.util.io.isFile
import com.intellij.util.io.outputStream
import com.intellij.util.io.sizeOrNull
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import gnu.trove.THashMap
import gnu.trove.THashSet
import java.io.IOException
import java.nio.file.Path
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Readers read the volatile `state` reference directly without locking; every write goes through
 * `doUpdateState`, which asserts write access once the component is initialized.
 */
class OCWorkspaceImpl : OCWorkspace, SettingsSavingComponent, Disposable, BaseComponent {
    val project: Project
    /**
     * Parent of the VFS listener connection and of each published workspace state's file pointers;
     * it is registered under the project, so all of them are disposed with it.
     */
    private val mainDisposable: Disposable = Disposer.newDisposable()

    /**
     * Until this is true, updates skip the write-access assertion and `fireEvents` sends nothing,
     * so the `updateFullState` call made while loading in `initComponent` is silent.
     */
    @Volatile
    private var initialized = false
    /**
     * Replaced as a whole by `doUpdateState` rather than edited; only its files cache is updated
     * in place through `updateFilesCache`.
     */
    @Volatile
    private var state: StateHolder = StateHolder.EMPTY
    val stateFile: Path
        get() = stateFile(this.project)

    private val serializer: OWorkspaceSerializer by lazy { OWorkspaceSerializer(false) }

    private val modificationTrackersImpl: OCWorkspaceModificationTrackersImpl

    @Suppress("unused")
    constructor(project: Project) {
        this.project = project
        Disposer.register(this.project, this.mainDisposable)
        this.project.messageBus.connect(this.mainDisposable).subscribe(VirtualFileManager.VFS_CHANGES, OCWorkspaceFileListener(this))

        this.modificationTrackersImpl = OCWorkspaceModificationTrackersImpl(this.project)
    }

    /**
     * Lets the caller start already initialized, so updates assert write access and fire events
     * from the first call.
     */
    constructor(project: Project, initialized: Boolean) : this(project) {
        this.initialized = initialized
    }

    fun setInitialized() {
        initialized = true
    }

    override fun getClientVersion(clientKey: String): Int {
        // An unknown client key, or one without workspace data, reports version 0.
        val workspaceState = state.workspaceStates[clientKey]?.workspaceData
        return workspaceState?.clientVersion ?: 0
    }

    override fun getConfigurations(): List<OCResolveConfiguration> {
        @Suppress("UNCHECKED_CAST")
        return state.configurations as List<OCResolveConfiguration>
    }

    override fun getConfigurations(clientKey: String): List<OCResolveConfiguration> {
        @Suppress("UNCHECKED_CAST")
        return state.workspaceStates[clientKey]?.configurations as List<OCResolveConfiguration>? ?: emptyList()
    }

    override fun getConfigurationById(id: String): OCResolveConfiguration? =
            state.configurationIds[id]

    /**
     * Only files with a VFS id are looked up; any other `VirtualFile` gets an empty list, not a
     * URL lookup.
     */
    override fun getConfigurationsForFile(sourceFile: VirtualFile): List<OCResolveConfiguration> =
            (sourceFile as? VirtualFileWithId)
                    ?.let { state.cache.idsToConfigurations[it.id] }
                    ?: emptyList()

    override fun getConfigurationsForFile(sourceFileUrl: String): List<OCResolveConfiguration> =
            state.cache.urlsToConfigurations[sourceFileUrl] ?: emptyList()

    /**
     * With `clear` set, or for a client key not yet stored, the model starts from an empty state;
     * otherwise it copies the client's current data.
     */
    override fun getModifiableModel(clientKey: String, clear: Boolean): OCWorkspace.ModifiableModel =
            ModifiableModelImpl(this, clientKey,
                    (if (clear) null else state.workspaceStates[clientKey]) ?: WorkspaceStateHolder.createNewEmptyState())

    override fun getModificationTrackers(): OCWorkspaceModificationTrackers = this.modificationTrackersImpl

    override fun initComponent() {
        if (project.isDefault) return

        val stateFile = this.stateFile
        // When validity checks are on and the broken marker exists, the whole cache directory is
        // removed before the state file is read.
        if (checkCachesValidity && cacheDirBrokenMarker.exists()) {
            cacheDir.delete()
        }
        if (stateFile.isFile()) {
            try {
                load(stateFile)
            } catch (e: ProcessCanceledException) {
                throw e
            } catch (t: Throwable) {
                try {
                    val message = "Cannot load OCWorkspace: $stateFile"
                    // IO problems, including Kryo errors that `load` wraps in `IOException`, are
                    // logged as warnings and anything else as errors; in both cases the `finally`
                    // block deletes the file, so the next start begins empty.
                    if (t is IOException) {
                        LOG.warn(message, t)
                    } else {
                        LOG.error(message, t)
                    }
                } finally {
                    stateFile.delete()
                }
            }
        }
        // Set even when loading failed or no file existed, so later updates require write access
        // and fire events.
        this.initialized = true
    }

    override fun dispose() {
        Disposer.dispose(this.mainDisposable)
    }

    override suspend fun save() {
        if (project.isDefault) return

        val state = this.state
        val stateFile = this.stateFile

        // `all` is true on an empty map, so a workspace with no client states also deletes the
        // file instead of writing it.
        if (state.workspaceStates.values.all { it.workspaceData.clientVersion == 0 && it.configurations.isEmpty() }) {
            stateFile.delete()
            return
        }

        // Skips writing when the file changed after this snapshot was built, e.g. timestamp 1000
        // and lastModified 1500; a missing file reports 0 and is always written.
        if (stateFile.toFile().lastModified() > state.timestamp) return

        withContext(Dispatchers.IO) {
            val before = System.currentTimeMillis()
            try {
                stateFile.write(state)
                LOG.debug(
                        "OCWorkspace saved in ${StringUtil.formatDuration(System.currentTimeMillis() - before)}, " +
                                "size = ${StringUtil.formatFileSize(stateFile.sizeOrNull())}")
            } catch (e: IOException) {
                LOG.warn("Cannot save OCWorkspace: $stateFile", e)
            } catch (e: ClassNotFoundException) {
                LOG.warn("Cannot save OCWorkspace: $stateFile", e)
            }
        }
    }

    private fun Path.write(state: StateHolder) {
        try {
            // Layout: int format version 33, long timestamp, int client count, then for each
            // client its key string followed by the serializer's state payload; `load` reads
            // fields in exactly this order.
            FastOutput(outputStream(), 65536).use { out ->
                // format version
                out.writeInt(33)
                out.writeLong(state.timestamp)
                out.writeInt(state.workspaceStates.size)
                state.workspaceStates.forEach { (k, v) ->
                    out.writeString(k)
                    // The cast requires every stored configuration to be an
                    // `OCResolveConfigurationImpl`.
                    serializer.writeStateData(out, v.workspaceData, v.configurations.map { (it as OCResolveConfigurationImpl).data })
                }
            }
        } catch (e: KryoException) {
            // Kryo failures surface as `IOException`, so the handler in `save` logs them instead
            // of propagating.
            throw IOException(e)
        }
    }

    private fun load(file: Path) {
        // Collects each client's pointer set as it is created, so that if reading fails midway the
        // `finally` block disposes them all.
        val filePointers: MutableList<OCWorkspaceFilePointers> = mutableListOf()
        try {
                FastInput(file.inputStream(), 65536).use { ins ->
                    // format version
                    if (ins.readInt() == 33) {
                        val timestamp = ins.readLong()
                        val workspaceStatesCount: Int = ins.readInt()
                        // A single interner is shared by the configurations of all clients in the
                        // file.
                        val interner = Interner()
                        val workspaceStates = LinkedHashMap<String, WorkspaceStateHolder>(workspaceStatesCount)
                        repeat(workspaceStatesCount) {
                            val clientKey = ins.readString()
                            val currentFilePointers = OCWorkspaceFilePointers()
                            filePointers += currentFilePointers

                            val (stateData, configurationsData) =
                                    serializer.readStateData(ins, project, currentFilePointers)

                            workspaceStates.putIfAbsent(
                                    clientKey,
                                    WorkspaceStateHolder.newStateWith(
                                            stateData.unmodifiableCopy(),
                                            configurationsData.map { OCResolveConfigurationImpl(project, it.unmodifiableCopy(interner, currentFilePointers)) },
                                            currentFilePointers
                                    ))
                        }
                        // A diff of 0 means no change event is fired for the loaded state.
                        updateFullState(StateHolder.newStateWith(timestamp, workspaceStates), 0)
                    }
                }
                // Once `updateFullState` has registered the pointer sets under `mainDisposable`,
                // clearing the list keeps the `finally` block from disposing pointers now in use.
                filePointers.clear()
            } catch (e: KryoException) {
                throw IOException(e)
            } finally {
                filePointers.forEach { Disposer.dispose(it) }
            }
    }

    private inline fun doUpdateState(diff: Int, getChange: (StateHolder) -> StateChange) {
        if (initialized) {
            // During loading, before initialization, updates may run without write access.
            ApplicationManager.getApplication().assertWriteAccessAllowed()
        }

        val change = getChange(this.state)
        val (newState: StateHolder, outdatedWorkspaceStates: Collection<WorkspaceStateHolder>, newWorkspaceStates: Collection<WorkspaceStateHolder>) = change

        // New pointer sets are registered before publication, so they are owned by
        // `mainDisposable` from the moment any reader can reach them.
        newWorkspaceStates.forEach {
            Disposer.register(this.mainDisposable, it.filePointers)
        }

        // The files cache is built before the reference swap, so no reader sees a snapshot without
        // its cache.
        newState.buildOrUpdateFilesCache()
        state = newState

        // Old pointers are disposed only after the new snapshot is visible, so readers of the
        // current state never hold disposed pointers.
        outdatedWorkspaceStates.forEach {
            Disposer.dispose(it.filePointers)
        }

        fireEvents(diff)

        // New pointers are initialized last, after listeners were notified with the new state.
        newWorkspaceStates.forEach {
            it.filePointers.init(this)
        }
    }

    /**
     * Replaces every client at once: all previous holders are outdated and all holders in
     * `newState` are new.
     */
    private fun updateFullState(newState: StateHolder, diff: Int) = doUpdateState(diff) { oldState ->
        StateChange(newState, oldState.workspaceStates.values, newState.workspaceStates.values)
    }

    /**
     * Only the entry for `key` changes; the map is sized one larger when the key is new, and other
     * clients' holders are carried over untouched.
     */
    internal fun updateWorkspaceState(key: String, newWorkspaceState: WorkspaceStateHolder, diff: Int) = doUpdateState(diff) { oldState ->
        val oldWorkspaceState = oldState.workspaceStates[key]
        val newWorkspaceStates = LinkedHashMap<String, WorkspaceStateHolder>(oldState.workspaceStates.size + if (oldWorkspaceState == null) 1 else 0)
        newWorkspaceStates.putAll(oldState.workspaceStates)
        newWorkspaceStates[key] = newWorkspaceState

        StateChange(
                StateHolder.newStateWith(System.currentTimeMillis(), newWorkspaceStates),
                listOfNotNull(oldWorkspaceState),
                listOf(newWorkspaceState))
    }

    private data class StateChange(
            val newState: StateHolder,
            val outdatedWorkspaceStates: Collection<WorkspaceStateHolder>,
            val newWorkspaceStates: Collection<WorkspaceStateHolder>)

    // diff bits: 1 - configurations, 2 - files, 4 - trajectory
    internal fun fireEvents(diff: Int) {
        if (!initialized || diff == 0) return
        modificationTrackersImpl.fireWorkspaceChanged(
                OCWorkspaceEventImpl(
                        diff and 1 == 1,
                        diff and 2 == 2,
                        diff and 4 == 4
                ))
    }

    /**
     * Updates the cache of the current snapshot in place, without publishing a new `StateHolder`.
     */
    internal fun updateFilesCache(updatedPointers: Array<VirtualFilePointer>?, updatedUrls: List<Pair<String, String>>?) {
        state.buildOrUpdateFilesCache(updatedPointers, updatedUrls)
    }

    /**
     * A model moves from `DEFAULT` to `PRE_COMMITTED` to `COMMITTED`, and each step runs once;
     * `dispose` releases the model's pointers unless it was committed.
     */
    class ModifiableModelImpl(
            private val owner: OCWorkspaceImpl,
            private val key: String,
            originalState: WorkspaceStateHolder
    ) : OCWorkspace.ModifiableModel {
        private val project: Project
            get() = owner.project

        private val started: Long = System.currentTimeMillis()

        private var state: State = State.DEFAULT

        /**
         * Replaced in `preCommit`; the set handed to the configuration models in `init` is
         * disposed there, and the replacement becomes the committed state's pointers.
         */
        private var filePointers: OCWorkspaceFilePointers = OCWorkspaceFilePointers()

        /**
         * Edits go to this copy, so the published snapshot stays untouched until `commit`.
         */
        private val mutableData = originalState.workspaceData.mutableCopy()
        private val configurations: MutableMap<String, OCResolveConfigurationImpl.ModifiableModelImpl>

        init {
            // Keyed by `uniqueId` in insertion order, which `getConfigurations` and `commit`
            // preserve.
            configurations = originalState.configurations.associateByTo(
                    LinkedHashMap<String, OCResolveConfigurationImpl.ModifiableModelImpl>(),
                    { it.uniqueId },
                    { OCResolveConfigurationImpl.ModifiableModelImpl(it, filePointers) })
        }

        override fun setClientVersion(version: Int) {
            mutableData.clientVersion = version
        }

        override fun clear() {
            mutableData.clear()
            configurations.clear()
        }

        override fun getConfigurations(): List<OCResolveConfiguration.ModifiableModel> =
            Collections.unmodifiableList(configurations.values.toList())

        override fun getConfigurationById(id: String): OCResolveConfiguration.ModifiableModel? =
                configurations[id]

        override fun addConfiguration(id: String, name: String, variant: OCVariant?, fileSeparators: String): OCResolveConfiguration.ModifiableModel {
            // Ids must be unique within the model; a duplicate throws instead of replacing the
            // existing configuration.
            if (configurations.containsKey(id)) throw IllegalStateException("Configuration with id '$id' already exists")

            return OCResolveConfigurationImpl.ModifiableModelImpl(
                    OCResolveConfigurationImpl(
                            project,
                            ConfigurationData(id, name, variant, OCResolveConfigurationImpl.getConfigurationDisplayName(name, variant), fileSeparators,
                                    CompilerSettingsData(), mapOf(), mapOf(), null)),
                    filePointers).also { configurations[it.uniqueId] = it
            }
        }

        override fun removeConfiguration(configuration: OCResolveConfiguration.ModifiableModel) {
            // Removing an id the model does not hold does nothing.
            configurations.remove(configuration.uniqueId)
        }

        override fun preCommit() {
            checkNoDispatch()

            // Calling it a second time, or after `commit`, only logs an error and changes nothing.
            if (state != State.DEFAULT) {
                LOG.error("Wrong state: $state")
                return
            }
            state = State.PRE_COMMITTED
            val oldFilePointers = filePointers
            filePointers = OCWorkspaceFilePointers()

            try {
                // Within one `preCommit`, configurations sharing a header search path reuse one
                // root.
                val hsrCache = THashMap<HeadersSearchPath, HeadersSearchRoot?>()
                val serializer = OWorkspaceSerializer(true)
                val digest = DigestUtil.md5()
                val clusterContext = ClusterCalculator()
                var counter = 0
                var digestTime = 0L
                // This is an in-memory buffer; a maximum size of -1 lets it grow without limit for
                // large settings.
                FastOutput(65536, -1).use { output ->
                    configurations.values.forEach { configuration ->
                        configuration.compilerSettingsToCollect.forEach {
                            ProgressManager.checkCanceled()

                            counter++
                            val before = System.currentTimeMillis()
                            try {
                                // Previously calculated values are cleared first, so they do not
                                // feed into the digest.
                                it.mergedSettings.clearCalculated()
                                serializer.writeCompilerSettingsDataDirectly(output, it.languageKind, it.mergedSettings)
                                // The compiler key is the MD5 of the serialized settings as 32 hex
                                // characters, so equal settings yield equal keys.
                                digest.update(output.buffer, 0, output.position())
                                it.originalSettings.calculatedCompilerKey = CompilerSettingsKey(StringUtil.toHexString(digest.digest()))

                                // Both are reset so that the next settings, and the cluster digest
                                // below, start from nothing.
                                digest.reset()
                                output.clear()

                                // `ClusterCalculator` feeds the digest a second time to produce a
                                // separate indexing-cluster key from the same merged settings.
                                clusterContext.calculateCluster(it.mergedSettings, digest)
                                it.originalSettings.calculatedIndexingCluster = CompilerSettingsKey(StringUtil.toHexString(digest.digest()))

                                digest.reset()
                                digestTime += System.currentTimeMillis() - before
                            } catch (e: IOException) {
                                // Wrapped as unchecked, so a serialization failure aborts the
                                // whole `preCommit`.
                                throw RuntimeException(e)
                            }
                            // Settings without header search paths get null roots.
                            it.originalSettings.calculatedHeadersSearchRoots = it.originalSettings.headerSearchPaths?.let { headerSearchPaths ->
                                HeadersSearchRoots.create(headerSearchPaths.map { path ->
                                    ProgressManager.checkCanceled()
                                    hsrCache.getOrPut(path) {
                                        // Each root is created under a read action; a disposed
                                        // project turns into a cancellation.
                                        ReadAction.compute<HeadersSearchRoot, Throwable> {
                                            if (project.isDisposed) throw ProcessCanceledException()
                                            // Include pointers go into the new pointer set, so
                                            // they live as long as the committed state.
                                            path.createSearchRoot(project, object : HeadersSearchPath.FilePointerFactory {
                                                override fun create(url: String): VirtualFilePointer =
                                                        filePointers.createFor(url, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
                                            })
                                        }
                                    }!!
                                })
                            }
                        }

                        // Enabled languages are those with custom settings plus the language of
                        // every source file.
                        configuration.mutableData.calculatedEnabledLanguages = THashSet<OCLanguageKind>().apply {
                            configuration.mutableData.languagesData.forEach { (langKind, settings) ->
                                if (settings.hasCustomSettings()) add(langKind)
                            }
                            configuration.mutableData.sourcesData.values.forEach { sourceData -> add(sourceData.languageKind) }
                        }
                    }
                }

                if (LOG.isDebugEnabled) {
                    LOG.debug("Compiler key calculation for $counter settings took ${StringUtil.formatDuration(digestTime)}")
                }
                // A fresh interner per `preCommit` deduplicates values across all configurations
                // of this model.
                val interner = Interner()
                configurations.values.forEach {
                    it.preCommit(interner, filePointers)
                }
            } finally {
                // The previous pointer set is disposed even if the computation failed or was
                // cancelled.
                Disposer.dispose(oldFilePointers)
            }
        }

        override fun commit() {
            // `commit` requires a successful `preCommit`; otherwise it only logs an error.
            if (state != State.PRE_COMMITTED) {
                LOG.error("Wrong state: $state")
                return
            }
            state = State.COMMITTED

            // Compares against the owner's current state for this key, which may differ from the
            // state the model was created from.
            val oldWorkspaceState = owner.state.workspaceStates[key]
            val oldConfigurations = oldWorkspaceState?.configurations?.associateBy { it.uniqueId }.orEmpty()
            // Old data is captured before the loop below overwrites each reused configuration's
            // data, so the diff compares real before and after values.
            val oldConfigData = oldConfigurations.mapValues { it.value.data }

            // A configuration whose id already existed keeps its object identity and gets the new
            // data; a new id uses the model's own object.
            val newConfigurations = configurations.values.map { configurationModel ->
                configurationModel.owner.data = configurationModel.mutableData
                val configuration = configurationModel.owner
                val oldConfiguration = oldConfigurations[configuration.uniqueId]
                if (oldConfiguration != null) {
                    oldConfiguration.data = configuration.data
                    oldConfiguration
                } else {
                    configuration
                }
            }

            // 1 marks changed configurations
            val diff = mapDiff(oldConfigData, configurations, 1) { a, b -> a.diffWith(b.owner.data) }

            // From here the workspace owns `filePointers`; `updateWorkspaceState` registers them
            // and disposes the previous holder's pointers.
            owner.updateWorkspaceState(key,
                    WorkspaceStateHolder.newStateWith(mutableData.unmodifiableCopy(), ContainerUtil.unmodifiableOrEmptyList(newConfigurations), filePointers),
                    diff)

            if (LOG.isDebugEnabled) {
                LOG.debug("OCWorkspace setup took  ${StringUtil.formatDuration(System.currentTimeMillis() - started)}")
            }
        }

        override fun dispose() {
            // Committed pointers belong to the workspace state, so they must not be disposed here.
            if (state == State.COMMITTED) return
            Disposer.dispose(filePointers)
        }

        private enum class State { DEFAULT, PRE_COMMITTED, COMMITTED }
    }

    companion object {
        /**
         * The cast requires the registered `OCWorkspace` component to be this implementation.
         */
        @JvmStatic
        fun getInstanceImpl(project: Project): OCWorkspaceImpl =
                project.getComponent(OCWorkspace::class.java) as OCWorkspaceImpl
    }
}
