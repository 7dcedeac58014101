/*
 * Keeps the in-memory C/C++ resolve configurations of a project, grouped by client key, as one
 * immutable StateHolder that is swapped whole and read without locks. At project startup the state
 * is decoded from workspace model entities, and clients that are vetoed or fail to decode are
 * dropped and then deleted from the model. Changes go through ModifiableModelImpl in a fixed
 * order: edit, preCommit (compute settings and prepare a new state against the state seen at that
 * time), then commit or commitAndContribute under the write lock. The commit step merges with any
 * newer state, publishes, fires change events and writes the client back to the workspace model.
 * File pointer refreshes rebuild and republish a single client the same way.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.compiler.CidrProjectModelBundle
import com.jetbrains.cidr.lang.workspace.model.OCStorageEntitySource
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceStorageCustomizer
import com.jetbrains.cidr.lang.workspace.model.OCWorkspaceStorageDecoder
import com.jetbrains.cidr.lang.workspace.model.addOCWorkspaceClient
import com.jetbrains.cidr.lang.workspace.model.replaceOCWorkspaceClients
import io.opentelemetry.api.trace.Span
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting
import kotlin.jvm.JvmStatic

/**
 * Every read goes through one read of the volatile state field, so a caller sees one consistent
 * snapshot even while a commit swaps it.
 */
class OCWorkspaceImpl(val project: Project) : OCWorkspace {
  private val modificationTrackersImpl = OCWorkspaceModificationTrackersImpl(project)
  override val modificationTrackers: OCWorkspaceModificationTrackers = modificationTrackersImpl
  /**
   * Becomes true once startup loading has finished, even when loading failed. Until then publish
   * skips its write-access assertion and fireEvents sends nothing.
   */
  @Volatile
  var initialized: Boolean = false
    private set
  /**
   * Never mutated in place: each change builds a new StateHolder and assigns it, so holders handed
   * out earlier stay valid.
   */
  @Volatile
  private var state: StateHolder = StateHolder.EMPTY
  /**
   * Checked by getModifiableModel inside a read action, so no new model is created after dispose.
   */
  @Volatile
  private var disposed: Boolean = false

  /**
   * Runs at project startup and performs the one-time load from the workspace model.
   */
  class InitializationActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
      getInstanceImpl(project).initComponent()
    }
  }

  @TestOnly
  constructor(project: Project, initialized: Boolean) : this(project) {
    this.initialized = initialized
  }

  @TestOnly
  fun setInitialized() {
    initialized = true
  }

  /**
   * Dropping the state makes every query return empty results, with client version 0.
   */
  override fun dispose() {
    disposed = true
    state = StateHolder.EMPTY
  }

  /**
   * An unknown client, or one with no workspace data, reports version 0.
   */
  override fun getClientVersion(clientKey: String): Int {
    val workspaceStateHolder = state.workspaceStates[clientKey]
    return workspaceStateHolder?.workspaceData?.clientVersion ?: 0
  }

  override val configurations: List<OCResolveConfiguration>
    get() = state.configurations

  override fun getConfigurations(clientKey: String): List<OCResolveConfiguration> {
    return state.workspaceStates[clientKey]?.configurations ?: emptyList()
  }

  override fun getConfigurationById(id: String): OCResolveConfiguration? {
    return state.configurationIds[id]
  }

  /**
   * Only files with a VFS id can be looked up. The fold returns a client's list itself when only
   * one client knows the file, and concatenates otherwise. For example, clients A=[c1], B=none and
   * C=[c2] give [c1, c2], and A alone gives A's own list.
   */
  override fun getConfigurationsForFile(sourceFile: VirtualFile): List<OCResolveConfiguration> {
    if (sourceFile !is VirtualFileWithId) return emptyList()

    val id = sourceFile.id

    return state.workspaceStates.values.fold(null as List<OCResolveConfiguration>?, { result, c ->
      val configurations = c.lookup.idsToConfigurations[id]
      if (configurations == null) result
      else if (result == null) configurations
      else result + configurations
    }) ?: emptyList()
  }

  /**
   * Same merge as the id-based lookup, keyed by URL string, so it also works for files that have
   * no VirtualFileWithId.
   */
  override fun getConfigurationsForFile(sourceFileUrl: String): List<OCResolveConfiguration> {
    return state.workspaceStates.values.fold(null as List<OCResolveConfiguration>?, { result, c ->
      val configurations = c.lookup.urlsToConfigurations[sourceFileUrl]
      if (configurations == null) result
      else if (result == null) configurations
      else result + configurations
    }) ?: emptyList()
  }

  /**
   * With clear set, the model starts from an empty state and ignores what the client already has,
   * so committing it replaces the whole client.
   */
  override fun getModifiableModel(clientKey: String, clear: Boolean): OCWorkspace.ModifiableModel {
    // The current state is read before the read action. preCommit later compares against the state
    // at its own time, not this one.
    val originalState = if (clear) null else state.workspaceStates[clientKey]

    // The non-cancellable read action returns null once the workspace is disposed, and the caller
    // then gets a ProcessCanceledException instead of a model.
    return project.runInNonCancellableReadAction {
      if (disposed) null
      else {
        ModifiableModelImpl(this, clientKey, originalState
                                             ?: WorkspaceStateHolder.createNewEmptyState(this))
      }
    } ?: throw ProcessCanceledException()
  }

  @VisibleForTesting
  suspend fun initComponent() {
    // The default project has no stored state: listeners are told initialization finished
    // unsuccessfully, and initialized stays false.
    if (project.isDefault) {
      modificationTrackersImpl.fireWorkspaceInitializationFinished(false)
      return
    }

    val droppedClientKeys: Set<String>
    try {
      droppedClientKeys = TELEMETRY.spanBuilder("ocWorkspace.init").use { span ->
        val start = System.currentTimeMillis()

        deleteLegacyStateDirectories()

        // A failed load leaves an empty state and drops no keys, so the stored entities are kept,
        // yet the workspace still counts as initialized.
        val dropped = try {
          load(WorkspaceModel.getInstance(project).currentSnapshot, span)
        }
        catch (t: Throwable) {
          // Cancellation and other control-flow exceptions pass through unlogged, and the finally
          // block still notifies listeners.
          rethrowControlFlowException(t)

          LOG.error("Cannot load the OCWorkspace state", t)
          span.setAttribute("load_failed", true)
          state = StateHolder.EMPTY
          emptySet()
        }

        // The per-client counts are only gathered when debug logging is on, since they walk every
        // client.
        if (LOG.isDebugEnabled) {
          val stats = HashMap<String, Int>()
          for (clientKey in state.workspaceStates.keys) {
            stats[clientKey] = getConfigurations(clientKey).size
          }
          LOG.debug("OCWorkspace was initialized in "
                    + StringUtil.formatDuration(System.currentTimeMillis() - start) + ".Read "
                    + configurations.size + " total configurations (" + stats + ").")
        }

        // Set only after state holds the loaded data. If anything above throws, the finally block
        // reports false.
        initialized = true

        span.setAttribute("clients", state.workspaceStates.size.toLong())
        span.setAttribute("configurations", state.configurations.size.toLong())
        span.setAttribute("dropped", dropped.size.toLong())

        dropped
      }
    }
    finally {
      // Always runs, so listeners waiting for initialization are released even when the span body
      // throws.
      modificationTrackersImpl.fireWorkspaceInitializationFinished(initialized)
    }

    // Dropped clients are deleted from the model by replacing their entities with an empty
    // storage. This happens outside the span and after listeners were notified.
    if (droppedClientKeys.isNotEmpty()) {
      WorkspaceModel.getInstance(project).update("OCWorkspace state") { storage ->
        storage.replaceOCWorkspaceClients(droppedClientKeys, MutableEntityStorage.create())
      }
    }
  }

  /**
   * Decodes every client entity into a WorkspaceStateHolder and assigns the combined state
   * directly, without publish or events. Returns the keys to delete from the model.
   */
  private fun load(storage: EntityStorage, span: Span): Set<String> {
    val clients = storage.entities(OCWorkspaceClientEntity::class.java).toList()
    // With no client entities the current state is left untouched and nothing is dropped.
    if (clients.isEmpty()) {
      span.setAttribute("skipped_reason", "no_state")
      return setOf()
    }

    val droppedClientKeys = HashSet<String>()
    // One interner is shared by all clients, so equal strings and settings across clients are
    // stored once.
    val interner = OCWorkspaceInterner()
    // Keeps the entity order, so iteration over clients follows the stored order.
    val workspaceStates = LinkedHashMap<String, WorkspaceStateHolder>(clients.size)

    for (client in clients) {
      val clientKey = client.clientKey

      // A vetoed client is neither decoded nor kept, and its entities are removed after loading.
      if (OCWorkspaceDeserializingVetoCondition.shouldDiscard(clientKey, client.version)) {
        droppedClientKeys.add(clientKey)
        continue
      }

      // Each client owns its own pointer set. It is disposed here if decoding fails, and otherwise
      // is handed to the state holder.
      val filePointers = OCWorkspaceFilePointers(this)
      try {
        val decoder = OCWorkspaceStorageDecoder(project, storage, filePointers)

        val snapshots = client.configurations.map { configurationEntity ->
          ProgressManager.checkCanceled()

          // The decoded data is turned into an interned, unmodifiable copy bound to this client's
          // pointers before it is wrapped in a snapshot.
          val data = decoder.decode(configurationEntity).unmodifiableCopy(interner, filePointers)

          data.trackSearchPaths(filePointers)

          ConfigurationSnapshot(data)
        }

        // Configurations and snapshots are built in the same order. publish relies on the index to
        // pair them.
        val configurations = snapshots.map { OCResolveConfigurationImpl(project, it) }

        val workspaceData = WorkspaceData(client.version, client.rootsFromEntities)
        workspaceStates[clientKey] = WorkspaceStateHolder.newStateWith(workspaceData, configurations, snapshots, filePointers)
      }
      catch (t: Throwable) {
        rethrowControlFlowException(t)

        Disposer.dispose(filePointers)
        LOG.warn("Cannot load the OCWorkspace state of '$clientKey'", t)
        droppedClientKeys.add(clientKey)
      }
    }

    // If the combined state cannot be built, every client's pointers are disposed and the error
    // goes to initComponent, which then falls back to an empty state.
    try {
      state = StateHolder.newStateWith(workspaceStates)
    }
    catch (t: Throwable) {
      rethrowControlFlowException(t)

      workspaceStates.values.forEach { c -> Disposer.dispose(c.filePointers) }

      throw t
    }

    // Pointers are initialised only after state is assigned, so at that point owns() returns true
    // for each of them.
    workspaceStates.values.forEach { c -> c.filePointers.init(this) }

    return droppedClientKeys
  }


  /**
   * Installs newState and finishes the switch for the clients in replaced. It pushes each new
   * snapshot into its configuration object, disposes pointer sets that were superseded, fires
   * events for diff, then initialises the new pointer sets.
   */
  private fun publish(newState: StateHolder, replaced: Map<String, WorkspaceStateHolder>, diff: Int) {
    if (initialized) ApplicationManager.getApplication().assertWriteAccessAllowed()

    // Old pointers are collected before the swap. A holder that keeps the same pointer set, as
    // refreshSources does, must not have it disposed.
    val pointersToDispose = replaced.entries.mapNotNull { (key, value) ->
      val pointers = state.workspaceStates[key]?.filePointers
      if (pointers != null && pointers !== value.filePointers) pointers else null
    }

    state = newState

    // configurations and snapshots of a holder are parallel lists: the configuration at index i
    // receives snapshot i.
    replaced.values.forEach { c ->
      c.configurations.forEachIndexed { i, f ->
        f.publish(c.snapshots[i])
      }
    }

    // Old pointers are disposed only after the new state and snapshots are visible, so readers
    // never see a live state whose pointers are gone.
    pointersToDispose.forEach(Disposer::dispose)

    fireEvents(diff)

    // New pointer sets start only after listeners have seen the change.
    replaced.values.map { c -> c.filePointers }.forEach { p -> p.init(this) }
  }

  /**
   * Writes the client's current in-memory state at the time the update runs, which may be newer
   * than the commit that triggered it. A missing client removes its entities.
   */
  private suspend fun store(clientKey: String) {
    try {
      val workspaceModel = project.serviceAsync<WorkspaceModel>()
      workspaceModel.update("OCWorkspace state") { storage ->
        replaceStoredClient(workspaceModel,
                            storage,
                            clientKey,
                            state.workspaceStates[clientKey])
      }
    }
    catch (t: Throwable) {
      // Storing failures are logged but not rethrown, so the in-memory state stays published even
      // if persisting fails.
      rethrowControlFlowException(t)

      LOG.error("Cannot store the OCWorkspace state of '$clientKey'", t)
    }
  }

  /**
   * Synchronous counterpart of [store] for the legacy [ModifiableModel.commit] path, which has no
   * suspend context to run in.
   */
  @RequiresWriteLock
  private fun storeSync(clientKey: String, stateHolder: WorkspaceStateHolder) {
    ThreadingAssertions.softAssertWriteAccess()
    try {
      val workspaceModel = WorkspaceModel.getInstance(project)
      workspaceModel.updateProjectModel("OCWorkspace state") { storage ->
        replaceStoredClient(workspaceModel, storage, clientKey, stateHolder)
      }
    }
    catch (t: Throwable) {
      rethrowControlFlowException(t)

      LOG.error("Cannot store the OCWorkspace state of '$clientKey'", t)
    }
  }

  /**
   * Replaces the state of the given [clientKey] in the given [storage]; an empty [stateHolder]
   * results in the removal of the client's state.
   */
  private fun replaceStoredClient(workspaceModel: WorkspaceModel,
                                  storage: MutableEntityStorage,
                                  clientKey: String,
                                  stateHolder: WorkspaceStateHolder?) {
    // The new entities are built in a separate storage and swapped in through
    // replaceOCWorkspaceClients. An empty or null holder leaves the replacement empty and so
    // deletes the client.
    val replacement = MutableEntityStorage.create()
    if (stateHolder != null && !stateHolder.isEmpty) {
      replacement.addOCWorkspaceClient(clientKey,
                                       stateHolder,
                                       workspaceModel.getVirtualFileUrlManager(),
                                       OCWorkspaceStorageCustomizer.findModuleId(project))
    }
    storage.replaceOCWorkspaceClients(setOf(clientKey),
                                      replacement)
  }

  /**
   * Identity comparison: a pointer set that a later commit or refresh replaced is no longer owned,
   * even if it has the same content.
   */
  internal fun owns(pointers: OCWorkspaceFilePointers): Boolean {
    return state.workspaceStates.values.any { c: WorkspaceStateHolder -> c.filePointers === pointers }
  }

  @RequiresWriteLock
  internal fun refreshIncludes(pointers: OCWorkspaceFilePointers, diff: Int) {
    ThreadingAssertions.softAssertWriteAccess()

    // Rebuilds the client with fresh pointers and recalculated settings, then persists it
    // synchronously.
    republish(pointers, diff, true) { c: WorkspaceStateHolder -> refreshed(c) }
  }

  /**
   * Nothing is recomputed and the same pointer set is kept. Snapshots whose sources include any
   * changed pointer get a new ConfigurationSnapshot over the same data, which publish then pushes
   * to their configurations. The result is not stored.
   */
  @RequiresWriteLock
  internal fun refreshSources(pointers: OCWorkspaceFilePointers, changed: Array<out VirtualFilePointer>,
                              diff: Int) {
    ThreadingAssertions.softAssertWriteAccess()

    republish(pointers, diff, false) { c ->
      val snapshots = c.snapshots.map { snapshot ->
        if (changed.any { snapshot.data.sourcesData.containsKey(it) }) {
          ConfigurationSnapshot(snapshot.data)
        }
        else {
          snapshot
        }
      }
      WorkspaceStateHolder.newStateWith(c.workspaceData, c.configurations, snapshots, pointers)
    }
  }

  private fun republish(pointers: OCWorkspaceFilePointers, diff: Int, store: Boolean, rebuild: (WorkspaceStateHolder) -> WorkspaceStateHolder) {
    // The state is read once so that the lookup and the rebuilt map come from the same snapshot.
    val state = this.state

    // Pointers that no current client owns are stale, and the refresh is ignored.
    val (clientKey, stateHolder) = state.workspaceStates.entries.firstOrNull { it.value.filePointers === pointers } ?: return

    try {
      val newStateHolder = rebuild(stateHolder)
      // The map plus operator replaces this client's entry and keeps all others.
      val newState = StateHolder.newStateWith(state.workspaceStates + (clientKey to newStateHolder))
      publish(newState, mapOf(clientKey to newStateHolder), diff)

      if (store) {
        storeSync(clientKey, newStateHolder)
      }
    }
    catch (t: Throwable) {
      rethrowControlFlowException(t)

      // Refresh failures are logged and leave the previous state in place.
      LOG.error("Cannot refresh the OCWorkspace state of '$clientKey'", t)
    }
  }

  /**
   * Builds a copy of the client with a new pointer set: each snapshot's data is copied and
   * interned, follows the search paths of the old pointers, tracks them in the new ones and gets
   * its settings recalculated. The configuration objects are reused.
   */
  private fun refreshed(stateHolder: WorkspaceStateHolder): WorkspaceStateHolder {
    val filePointers = OCWorkspaceFilePointers(this)

    val interner = OCWorkspaceInterner()
    val calculator = SettingsCalculator(project, filePointers)
    val snapshots = stateHolder.snapshots.map { snapshot ->
      val data = project.runInNonCancellableReadAction {
        snapshot.data.unmodifiableCopy(interner, filePointers)
      }

      data.followSearchPaths(stateHolder.filePointers)
      data.trackSearchPaths(filePointers)
      calculator.calculate(data)
      ConfigurationSnapshot(data)
    }

    return WorkspaceStateHolder.newStateWith(stateHolder.workspaceData.unmodifiableCopy(),
                                             stateHolder.configurations,
                                             snapshots,
                                             filePointers)
  }

  /**
   * Removes the entities of every client at once, selected by their entity source.
   */
  @TestOnly
  @RequiresWriteLock
  fun removeStoredState() {
    ThreadingAssertions.softAssertWriteAccess()
    WorkspaceModel.getInstance(project).updateProjectModel("OCWorkspace state") { storage ->
      storage.replaceBySource({ sourceFilter -> sourceFilter is OCStorageEntitySource },
                              MutableEntityStorage.create())
    }
  }

  /**
   * diff is a bit mask: bit 1 sets the first event flag, bit 2 the second, bit 4 the third and bit
   * 8 the fourth. For example, 5 sets the first and third flags. Nothing is sent before
   * initialization or for 0.
   */
  internal fun fireEvents(diff: Int) {
    if (initialized && diff != 0) {
      modificationTrackersImpl.fireWorkspaceChanged(
        OCWorkspaceEventImpl((diff and 1) == 1,
                             (diff and 2) == 2,
                             (diff and 4) == 4,
                             (diff and 8) == 8))
    }
  }

  fun fireWorkspaceInitializedEvent() {
    val diff = fillDiffForFreshInitializedWorkspace()
    fireEvents(diff)
  }

  /**
   * An empty workspace reports no change. Otherwise the mask is 5 (bits 1 and 4), plus 2 when any
   * configuration has sources, giving 7. Bit 8 is never set here.
   */
  private fun fillDiffForFreshInitializedWorkspace(): Int {
    val configurations = this.configurations
    if (configurations.isEmpty()) {
      return 0
    }
    var retVal = 5
    if (configurations.any { conf -> !conf.getSources().isEmpty() }) {
      retVal = retVal or 2
    }

    return retVal
  }

  /**
   * Editable copy of one client's state. It moves DEFAULT, then PRE_COMMITTED, then COMMITTED,
   * each step once, and owns its pointer set until a commit hands it over.
   */
  class ModifiableModelImpl(private val owner: OCWorkspaceImpl,
                            private val key: String,
                            originalState: WorkspaceStateHolder
  ) : OCWorkspace.ModifiableModel {
    private enum class State {
      DEFAULT,
      PRE_COMMITTED,
      COMMITTED
    }

    private val project: Project
      get() = owner.project

    /**
     * Start time used only for the debug timing in doCommit.
     */
    private val started = System.currentTimeMillis()

    private var state: State = State.DEFAULT
    /**
     * Used by configuration models created before preCommit. preCommit replaces it with a fresh
     * set and disposes this one.
     */
    private var filePointers: OCWorkspaceFilePointers = owner.project.runInNonCancellableReadAction {
      OCWorkspaceFilePointers(owner) }
    override val interner = OCWorkspaceInterner()

    /**
     * Only this copy is edited, and the original holder stays unchanged for readers.
     */
    private val mutableData = originalState.workspaceData.mutableCopy()

    /**
     * Keyed by uniqueId. Every existing configuration is wrapped in its own modifiable model.
     */
    private val _configurations: MutableMap<String, OCResolveConfigurationImpl.ModifiableModelImpl> = originalState.configurations
      .associateTo(mutableMapOf()) { c ->
        c.uniqueId to OCResolveConfigurationImpl.ModifiableModelImpl(c, filePointers, interner) }

    private var prepared: Prepared? = null

    override fun setClientVersion(version: Int) {
      mutableData.clientVersion = version
    }

    /**
     * Empties the model, so the commit publishes an empty client, and storing it deletes the
     * client's entities.
     */
    override fun clear() {
      mutableData.clear()
      _configurations.clear()
    }

    /**
     * A fresh list each call, so callers may remove configurations while iterating it.
     */
    override val configurations: List<OCResolveConfiguration.ModifiableModel>
      get() = _configurations.values.toList()

    override fun getConfigurationById(id: String): OCResolveConfiguration.ModifiableModel? {
      return _configurations[id]
    }

    override fun addConfiguration(
        id: String,
        name: String,
        variant: OCVariant?,
        fileSeparators: CidrFileSeparators): OCResolveConfiguration.ModifiableModel {
      // Ids must be unique within the client, and a duplicate throws instead of replacing.
      if (_configurations.containsKey(id))
        throw IllegalStateException("Configuration with id '$id' already exists")
      val displayName = OCResolveConfigurationImpl.getConfigurationDisplayName(name, variant)
      // Starts with empty compiler settings and no sources or headers, which the caller fills in
      // through the returned model.
      val configurationData =
        ConfigurationData(id, name, variant, displayName, fileSeparators,
                          CompilerSettingsData(), mapOf(), mapOf(), null)
      val configuration = OCResolveConfigurationImpl(project, ConfigurationSnapshot(configurationData))
      return OCResolveConfigurationImpl.ModifiableModelImpl(configuration, filePointers, interner)
        .also { _configurations[it.uniqueId] = it }
    }

    /**
     * Looked up by uniqueId. An unknown configuration is ignored.
     */
    override fun removeConfiguration(configuration: OCResolveConfiguration.ModifiableModel) {
      _configurations.remove(configuration.uniqueId)
    }

    override fun preCommit() {
      checkNoDispatch()
      // A second call logs an error and does nothing.
      if (state != State.DEFAULT) {
        LOG.error("Wrong state: " + state)
        return
      }
      // The state changes before any work, so a failed or cancelled pre-commit cannot be run again
      // on this model.
      state = State.PRE_COMMITTED

      TELEMETRY.spanBuilder("ocWorkspace.preCommit").use { span ->
        try {
          doPreCommit(span)
        }
        catch (e: ProcessCanceledException) {
          // Cancellation is recorded on the span and rethrown unchanged.
          span.setAttribute("cancelled", true)
          throw e
        }
      }
    }

    private fun doPreCommit(span: Span) {
      // The old pointer set is disposed in the finally block whether or not the pre-commit
      // succeeds.
      val oldFilePointers = this.filePointers
      try {
        filePointers =
          owner.project.runInNonCancellableReadAction { OCWorkspaceFilePointers(owner) }

        val calculator = SettingsCalculator(project, filePointers)
        var totalElements = 0
        val configurationsCnt = _configurations.size
        val calcStepStart = System.currentTimeMillis()
        // First pass: compute settings for every configuration. totalElements sums the counts that
        // calculate returns.
        _configurations.values.forEachIndexed { i, c ->
          ProgressManager.progress2(
            CidrProjectModelBundle.message("ocworkspace.precommit.progress.configurations", i + 1,
                                           configurationsCnt))
          totalElements += calculator.calculate(c.mutableData)
        }
        val calcStepTime = System.currentTimeMillis() - calcStepStart
        span.setAttribute("configurations", configurationsCnt.toLong())
        span.setAttribute("settings_count", totalElements.toLong())
        span.setAttribute("unique_header_paths", calculator.uniqueHeaderPaths.toLong())
        span.setAttribute("calculate_ms", calcStepTime)
        if (LOG.isDebugEnabled) {
          LOG.debug("Compiler key calculation for " + totalElements + " settings took " + StringUtil.formatDuration(calcStepTime))
        }

        // A separate interner for the pre-committed data, distinct from the one used while
        // editing.
        val interner = OCWorkspaceInterner()

        // Second pass, after all settings exist: each configuration finalises its data against the
        // new pointer set.
        _configurations.values.forEachIndexed { i, c ->
          ProgressManager.progress2(
            CidrProjectModelBundle.message("ocworkspace.precommit.progress.configurations", i + 1,
                                           configurationsCnt))
          c.preCommit(interner, filePointers)
        }

        // Prepared against the state as it is now, without the write lock. doCommit checks whether
        // it changed in the meantime.
        prepared = prepare(owner.state)
      }
      finally {
        Disposer.dispose(oldFilePointers)
      }
    }

    /**
     * captured is the owner state the preparation was based on. newState and diff are valid only
     * if that state is still current.
     */
    private class Prepared(val captured: StateHolder, val newState: StateHolder, val holder: WorkspaceStateHolder, val diff: Int)

    /**
     * Builds the new holder for this client and the resulting global state, and computes the
     * change mask from the old holder.
     */
    private fun prepare(captured: StateHolder): Prepared {
      val oldStateHolder = captured.workspaceStates[key]
      val oldConfigurationsMap: Map<String, OCResolveConfigurationImpl> =
        (oldStateHolder?.configurations?.associateBy { c -> c.uniqueId }
         ?: mapOf())
      val oldConfigurationsDataMap: Map<String, ConfigurationData> =
        (oldStateHolder?.snapshots?.associate { it1 -> it1.data.id to it1.data }
         ?: mapOf())
      /**
       * Compares old data by configuration id with the current models to produce the configuration
       * part of the mask.
       */
      val configurationsDiff =
        oldConfigurationsDataMap.mapDiff(_configurations, 1) { old, configurationModel ->
          old.diffWith(configurationModel.mutableData)
        }
      val workspaceData = oldStateHolder?.workspaceData
      /**
       * Existing configuration objects are reused by uniqueId and new ones come from their models,
       * so callers that hold a configuration keep the same object across commits.
       */
      val holder = WorkspaceStateHolder.newStateWith(
        mutableData.unmodifiableCopy(),
        _configurations.values.map { c1 ->
          oldConfigurationsMap[c1.uniqueId] ?: c1.owner },
        _configurations.values.map { c1 -> ConfigurationSnapshot(c1.mutableData) },
        filePointers
      )
      /**
       * Bit 8 is added when the client is new or its version changed. For example, version 3
       * changing to 4 with identical configurations gives a diff of 8.
       */
      return Prepared(captured,
                      StateHolder.newStateWith(captured.workspaceStates + (key to holder)),
                      holder,
                      configurationsDiff or
                      if (workspaceData == null || mutableData.clientVersion != workspaceData.clientVersion
                      ) 8 else 0)
    }

    /**
     * Applies the captured [preCommit] result to the current [OCWorkspaceImpl.state] and stores it in the workspace model.
     */
    override suspend fun commitAndContribute(): Boolean {
      // The state is switched in a write action on the EDT. Storing then runs outside it, and only
      // if something was published.
      return TELEMETRY.spanBuilder("ocWorkspace.commit").use { span ->
        span.setAttribute("roots_from_entities", true)
        val committedHolderIfChanged = edtWriteAction {
          doCommit(span, false)
        }
        if (committedHolderIfChanged != null) {
          owner.store(key)
        }
        committedHolderIfChanged
      } != null
    }

    /**
     * Applies the captured [preCommit] result to the current [OCWorkspaceImpl.state] and run synchronous workspace synchronization
     */
    @RequiresWriteLock
    override fun commit(): Boolean {
      ThreadingAssertions.softAssertWriteAccess()
      // Same steps as commitAndContribute, but storing happens synchronously inside the current
      // write lock.
      return TELEMETRY.spanBuilder("ocWorkspace.commit").use { span ->
        span.setAttribute("roots_from_entities", false)
        val committedIfChanged = doCommit(span, true)
        if (committedIfChanged != null) {
          owner.storeSync(key, committedIfChanged)
        }
        committedIfChanged
      } != null
    }

    /**
     * Applies the captured [preCommit] result to the current [OCWorkspaceImpl.state]
     *
     * Roots are taken from entities unless [legacyCall] is set.
     */
    @RequiresWriteLock
    private fun doCommit(span: Span, legacyCall: Boolean): WorkspaceStateHolder? {
      ThreadingAssertions.softAssertWriteAccess()

      // The legacy path records that roots did not come from entities, and this flag is compared
      // with the old holder below.
      val rootsFromEntities = !legacyCall

      span.setAttribute("configurations", _configurations.size.toLong())

      if (state != State.PRE_COMMITTED) {
        LOG.error("Wrong state: " + state)
        span.setAttribute("changed", false)
        span.setAttribute("skipped_reason", "wrong_state")
        return null
      }
      // Set before any early return, so dispose() does nothing afterwards. Each skipping branch
      // below disposes the pointer set itself.
      state = State.COMMITTED

      if (owner.project.isDisposed) {
        LOG.debug("Project is already disposed")
        Disposer.dispose(filePointers)
        span.setAttribute("changed", false)
        span.setAttribute("skipped_reason", "project_disposed")
        return null
      }

      // The preparation is consumed once. A model whose pre-commit did not finish has none, and
      // this check fails.
      val prepared = checkNotNull(this.prepared) { "preCommit did not prepare the commit" }
      this.prepared = null
      val captured = owner.state
      val oldState = captured.workspaceStates[key]
      // Another commit or refresh replaced the owner state after preCommit. This holder is then
      // placed over the current states of the other clients.
      val changed = prepared.captured !== captured
      val newState = if (changed) {
        StateHolder.newStateWith(captured.workspaceStates + (key to prepared.holder))
      }
      else {
        prepared.newState
      }

      // If this client's own holder changed in between, the prepared diff is no longer reliable
      // and all four bits (15) are reported. If only other clients changed, it is kept.
      val newDiff = if (changed && oldState !== prepared.captured.workspaceStates[key]) {
        15
      }
      else {
        prepared.diff
      }
      span.setAttribute("merged", changed)
      span.setAttribute("old_configurations", (oldState?.configurations?.size ?: 0).toLong())
      span.setAttribute("diff",
                        newDiff.toLong())

      // Nothing before and nothing now: the commit is skipped and the new pointers are released.
      if (prepared.holder.isEmpty && (oldState == null || oldState.isEmpty)) {
        Disposer.dispose(filePointers)
        span.setAttribute("changed", false)
        span.setAttribute("skipped_reason", "empty_state")
        return null
      }
      else if (newDiff == 0
               && oldState != null
               && !oldState.configurations.isEmpty()
               && rootsFromEntities == oldState.workspaceData.rootsFromEntities
      ) {
        // No change bits, a non-empty old state and the same roots mode mean nothing to publish. A
        // change of roots mode alone still publishes, with diff 0 and so no event.
        Disposer.dispose(filePointers)

        if (LOG.isDebugEnabled) {
          LOG.debug("OCWorkspace not changed. Setup took  "
                    + StringUtil.formatDuration(System.currentTimeMillis() - this.started))
        }

        span.setAttribute("changed", false)
        span.setAttribute("skipped_reason", "not_changed")
        return null
      }
      // Recorded on the published holder so that the next commit can compare roots modes.
      prepared.holder.workspaceData.rootsFromEntities = rootsFromEntities
      // From here the pointer set belongs to the published holder and is disposed when a later
      // publish replaces it.
      owner.publish(newState, mapOf(key to prepared.holder), newDiff)

      if (LOG.isDebugEnabled) LOG.debug("OCWorkspace setup took  " + StringUtil.formatDuration(System.currentTimeMillis() - this.started))
      span.setAttribute("changed", true)
      return prepared.holder
    }

    /**
     * After a commit the pointer set either belongs to the published holder or was already
     * disposed by doCommit, so it must not be disposed again.
     */
    override fun dispose() {
      if (state == State.COMMITTED) {
        return
      }
      prepared = null
      // An uncommitted model releases its pointer set and any prepared state.
      Disposer.dispose(filePointers)
    }
  }

  companion object {
    @JvmStatic
    fun getInstanceImpl(project: Project): OCWorkspaceImpl {
      // The cast expects the registered OCWorkspace service to be this implementation.
      return project.getService(OCWorkspace::class.java) as OCWorkspaceImpl
    }
  }
}
