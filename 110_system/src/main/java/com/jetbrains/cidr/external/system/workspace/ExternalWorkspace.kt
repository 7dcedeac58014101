/*
 * Feeds module data from external build systems into the OC workspace model and reports the
 * compiler messages gathered along the way. Calls to update publish updateScheduled and push the
 * module list into a shared flow. A coroutine started at construction debounces that flow and runs
 * doUpdate under background progress. doUpdate saves documents, has the updater build a modifiable
 * model, commits it on the EDT under a write lock, refreshes content roots and brackets all of
 * this with listener events and loading marks. Compiler messages go either to build tool-window
 * events or to a notification, chosen by the compiler.info.show.tab registry flag.
 */
package com.jetbrains.cidr.external.system.workspace

import com.intellij.build.BuildContentManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.MessageEventImpl
import com.intellij.build.events.impl.SkippedResultImpl
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.external.system.ExternalBundle
import com.jetbrains.cidr.external.system.ExternalLog
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.ui.CompilerInfoNotificationBuilder
import com.jetbrains.cidr.external.system.ui.CompilerInfoViewManager
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInitializationUtil
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.cidr.project.workspace.ReloadableWorkspace
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.io.File
import java.nio.file.Path
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.jdom.Element

abstract class ExternalWorkspace(project: Project, val systemId: ProjectSystemId) :
  CidrWorkspace(project), ReloadableWorkspace, PersistentStateComponent<Element>, Disposable {

  /**
   * With replay 1 and DROP_OLDEST only the newest pending module list is kept, so tryEmit never
   * has to wait for a slow collector.
   */
  private val myReloadsFlow = MutableSharedFlow<Collection<Pair<ModuleData, ExternalModule>>>(
    replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  init {
    project.service<ExternalWorkspaceScope>().coroutineScope.launch {
      // debounce waits for 500 ms without new lists, and collectLatest cancels a running doUpdate
      // when a newer list arrives; three update calls 200 ms apart lead to a single doUpdate with
      // the last list.
      myReloadsFlow.debounce(500.milliseconds).collectLatest { modules ->
        withBackgroundProgress(
          project,
          ExternalBundle.message("external.project.reload.queue.title"),
        ) {
          doUpdate(modules)
        }
      }
    }
  }

  /**
   * Key under which this workspace's configurations live in OCWorkspace; both the updater and
   * collectRootsInfo use it.
   */
  open val clientKey: String = systemId.id

  private val ocModelUpdater = object : ExternalOCWorkspaceUpdater(project, clientKey, this@ExternalWorkspace) {
    // Problems are thrown as an execution exception before the null check, so the assertion only
    // sees a null environment when no problem was recorded.
    override fun createEnvironmentForToolchain(toolchainNameOrNullForDefault: String?): CidrToolEnvironment {
      val problems = EnvironmentProblems()
      val environment = createEnvironment(myProject, toolchainNameOrNullForDefault, problems, false, null)
      problems.throwAsExecutionException()
      ExternalLog.LOG.assertTrue(environment != null)
      return environment!!
    }

    // The updater hands start and message reporting back to the outer workspace, which decides
    // whether and where to show them.
    override fun reportStartEvent(): UUID? {
      return this@ExternalWorkspace.reportStartEvent()
    }

    override fun reportMessages(messages: MultiMap<String, CompilerInfoCache.Message>, uuid: UUID?, isCancelled: Boolean) {
      this@ExternalWorkspace.reportMessages(messages, uuid, isCancelled)
    }
  }

  abstract fun createEnvironment(
    project: Project?, toolchainNameOrNullForDefault: String?,
    problems: EnvironmentProblems, checkIfFunctional: Boolean, onMissingToolchain: Runnable?
  ): CidrToolEnvironment?

  open fun projectOpened() {
    // The workspace manager's loaded state follows the result of load(true).
    val loaded = load(true)
    if (loaded) {
      CidrWorkspaceManager.getInstance(myProject).markLoaded(this)
    }
    else {
      CidrWorkspaceManager.getInstance(myProject).markNotLoaded(this)
    }
  }

  override fun dispose() {
    // Disposal unloads as if the project were closing.
    unload(true)
  }

  override fun initializeAndStart(): Boolean {
    return initialize(null)
  }

  fun initialize(openProjectDir: Path?) : Boolean {
    // Nothing else runs if base initialization fails.
    if (!super.initializeAndStart()) return false

    // Links only when a directory is given; initializeAndStart passes null, so that path never
    // links.
    if (!isLinked() && openProjectDir != null) {
      linkWithProject(openProjectDir, true)
    }


    OCRootsSynchronizer.getInstance(myProject).installLegacyClasspathStorage("External")

    // Content roots depend on the OC workspace, so their update waits until it is initialized and
    // then runs on the EDT inside a write action.
    OCWorkspaceInitializationUtil.runWhenOrIfOCWorkspaceIsInitialized(project, this) {
      runInEdt {
        runWriteAction {
          if (ExternalLog.LOG.isDebugEnabled) {
            ExternalLog.LOG.debug("ExternalWorkspace initialization. Updating content roots", null)
          }
          updateContentRootsBlocking()
        }
      }
    }

    // Listeners get the project directory as a File, or null when there is no project path.
    myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).initialized(this, getProjectPathOrNull()?.toFile())
    CidrWorkspaceManager.getInstance(myProject).markInitialized(this)
    return true
  }

  override fun unload(projectClosing: Boolean): Boolean {
    val unloaded = super.unload(projectClosing)
    if (!unloaded) return false
    // Clears the replayed module list after a successful unload.
    myReloadsFlow.resetReplayCache()
    return true
  }

  override fun scheduleReload() {
    // Throws if there is no project path; marking the canonical path dirty lets the external
    // projects watcher treat the project as changed.
    val projectPath = ExternalSystemApiUtil.toCanonicalPath(getProjectPathOrNull()!!.toString())
    ExternalProjectsManager.getInstance(project).externalProjectsWatcher.markDirty(projectPath)
  }

  @RequiresEdt
  fun selectProjectDir(newProjectDir: Path) {
    // Links first, so isLinked below reflects the new directory. An uninitialized but linked
    // workspace is initialized after the project opens, while an initialized one just requests a
    // reload.
    linkWithProject(newProjectDir, true)
    if (!isInitialized()) {
      if (isLinked()) {
        StartupManager.getInstance(myProject).runAfterOpened { initialize(newProjectDir) }
      }
    }
    else {
      scheduleReload()
    }
  }

  fun update(modules: Collection<Pair<ModuleData, ExternalModule>>) {
    // The disposed check runs inside a read action, but the list below is emitted even when the
    // project is disposed.
    runReadAction {
      if (myProject.isDisposed) {
        return@runReadAction
      }
      myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateScheduled(this)
    }

    // Does not suspend, so update can be called from non-coroutine code; the debounced collector
    // started in init picks the list up.
    myReloadsFlow.tryEmit(modules)
  }

  internal suspend fun doUpdate(modules: Collection<Pair<ModuleData, ExternalModule>>) {
    // Returns before markLoading, so no listener events or loading marks are produced.
    if (!shouldLoadWorkspaceForProject()) return

    // don't allow progress manager under write action - otherwise would cause a deadlock
    if (application.isWriteAccessAllowed) {
      throw AssertionError("Project generation should not be initiated from writeAction. Will cause a deadlock.")
    }

    // markLoading here is paired with markLoaded in the finally block, so loading state is cleared
    // even when building or committing the model throws.
    val cidrWorkspaceManager = CidrWorkspaceManager.getInstanceAsync(project)
    cidrWorkspaceManager.markLoading(this@ExternalWorkspace)
    // Saves editor contents to disk before the updater builds the model.
    edtWriteAction {
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    readAction {
      myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateStarted(this@ExternalWorkspace)
    }

    try {
      // all modules are passed to the updater
      val projectModules = modules.toList()
      // The updater collects compiler info for the modules and returns a modifiable model that is
      // not yet committed.
      val ocModel = ocModelUpdater.updateOCModel(projectModules, getProjectPath())
      // commitOCModel requires the write lock, hence the EDT write action.
      edtWriteAction {
        commitOCModel(ocModel)
      }
    }
    finally {
      readAction {
        myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateFinished(this@ExternalWorkspace)
        cidrWorkspaceManager.markLoaded(this@ExternalWorkspace)
      }
    }
  }

  @RequiresWriteLock
  private fun commitOCModel(ocModel: OCWorkspace.ModifiableModel) {
    // The model is committed before roots are refreshed because collectRootsInfo reads this
    // workspace's configurations from OCWorkspace.
    ocModel.commit()
    updateContentRootsBlocking()
  }

  override fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo {
    val configurations = OCWorkspace.getInstance(myProject).getConfigurations(clientKey)
    // Excluded roots are added to the roots info as additional build directories.
    val excludedRoots = collectExcludeRoots(contentRoot)
    return createRootsInfo(configurations, collectRoots(contentRoot)).apply {
      additionalBuildDirs.addAll(excludedRoots)
    }
  }

  private fun collectRoots(contentRoot: File?): List<File> =
    listOfNotNull(contentRoot, getProjectPathOrNull()?.toFile())

  /**
   * State persists only the base workspace state, written to a JDOM element and read back through
   * State.loadStateElement.
   */
  override fun getState(): Element? = getBaseState().createElement()

  override fun noStateLoaded() = super.noStateLoaded()

  override fun loadState(element: Element) = loadBaseState(State.loadStateElement(element))

  /**
   * @return whether or not a report should be shown to user in case of any errors/warnings during model collection.
   */
  protected open fun shouldReportMessages(): Boolean = true

  /**
   * @return id of the started event, or null if nothing is reported in the tool window
   */
  internal fun reportStartEvent() : UUID? {
    // Returns null when reporting is off or the tool-window tab is disabled; a null id later makes
    // reportMessagesInToolWindow do nothing.
    if (!shouldReportMessages()) {
      return null
    }
    if (!Registry.get("compiler.info.show.tab").asBoolean()) {
      return null
    }
    val id = UUID.randomUUID()
    // The descriptor's display name and working directory come from the bundle message and the
    // project path; the returned id becomes the parent of later message and finish events.
    val event = StartBuildEventImpl(
      DefaultBuildDescriptor(
        id, ExternalBundle.message("collect.compiler.info.task.display.name"), getProjectPath().toString(), System.currentTimeMillis()
      ),
      ExternalBundle.message("collect.compiler.info.task.display.name")
    )
    project.service<CompilerInfoViewManager>().onEvent(id, event)
    return id
  }

  internal fun reportMessages(messages: MultiMap<String, CompilerInfoCache.Message>, startEventId: UUID?, isCancelled : Boolean) {
    // Debug logging happens before the shouldReportMessages check, so messages are logged even
    // when they are not shown.
    if (ExternalLog.LOG.isDebugEnabled) {
      if (isCancelled) {
        ExternalLog.LOG.debug(CidrWorkspaceBundle.message("collect.compiler.info.cancelled.message"))
      }
      for (message in messages.values()) {
        ExternalLog.LOG.debug((if (message.type == CompilerInfoCache.Message.Type.ERROR) "Error: " else "Warning: ") + message.text)
      }
    }

    if (!shouldReportMessages()) return

    // Checks the same registry flag as reportStartEvent: off shows a notification, on uses the
    // tool window.
    if (!Registry.get("compiler.info.show.tab").asBoolean()) {
      reportMessagesAsNotification(messages, isCancelled)
    } else {
      reportMessagesInToolWindow(messages, startEventId, isCancelled)
    }
  }

  private fun reportMessagesAsNotification(messages: MultiMap<String, CompilerInfoCache.Message>, isCancelled: Boolean) {
    CompilerInfoNotificationBuilder(messages, isCancelled).notify(project)
  }

  private fun reportMessagesInToolWindow(messages: MultiMap<String, CompilerInfoCache.Message>, startEventId: UUID?, isCancelled: Boolean)  {
    if (startEventId == null) {
      return
    }
    // The sequence is lazy and only built into events by forEach below. Configurations with no
    // messages are skipped, which keeps the assertion in reportConfigInToolWindow from seeing an
    // empty list.
    val events = messages.entrySet().asSequence()
      .filter { it.value.isNotEmpty() }
      .map { (key, value) -> reportConfigInToolWindow(key, value as List<CompilerInfoCache.Message>, startEventId) }.flatten()

    // Warnings alone still count as success: with 2 warnings and 0 errors the finish event gets
    // the successful message and SuccessResultImpl. Cancellation is checked first and overrides
    // both.
    val isSuccess = messages.values().none { it.type == CompilerInfoCache.Message.Type.ERROR }
    val finishEvent = FinishBuildEventImpl(
      startEventId, null, System.currentTimeMillis(),
      when {
        isCancelled -> CidrWorkspaceBundle.message("collect.compiler.info.cancelled.message")
        isSuccess -> ExternalBundle.message("collect.compiler.info.task.finish.successful.message")
        else -> CidrWorkspaceBundle.message("collect.compiler.info.error.message")
      },
      when {
        isCancelled -> SkippedResultImpl()
        isSuccess -> SuccessResultImpl()
        else -> FailureResultImpl(CidrWorkspaceBundle.message("collect.compiler.info.error.message"), null)
      }
    )
    val compilerInfoViewManager = project.service<CompilerInfoViewManager>()
    // Per-configuration message events are sent before the finish event for the same start id.
    events.forEach { compilerInfoViewManager.onEvent(startEventId, it) }
    compilerInfoViewManager.onEvent(startEventId, finishEvent)
    // The build tool window is brought up only when there are messages and the IDE is not
    // headless; the project.disposed condition drops the request after disposal.
    if (!messages.isEmpty() && !ApplicationManager.getApplication().isHeadlessEnvironment) {
      ApplicationManager.getApplication().invokeLater({  BuildContentManager.getInstance(project).getOrCreateToolWindow().activate(null, false)  }, project.disposed)
    }
  }

  private fun reportConfigInToolWindow(
    @NlsSafe configName: String,
    messages: List<CompilerInfoCache.Message>,
    parentId: Any,
  ): List<BuildEvent> {
    // Errors come before warnings whatever their original order, and messages of any other type
    // are dropped.
    val errors = messages.filter { it.type == CompilerInfoCache.Message.Type.ERROR }
    val warnings = messages.filter { it.type == CompilerInfoCache.Message.Type.WARNING }
    ExternalLog.LOG.assertTrue(errors.isNotEmpty() || warnings.isNotEmpty())
    return (errors + warnings).map { message ->
      val isError = message.type == CompilerInfoCache.Message.Type.ERROR
      MessageEventImpl(
        parentId, if (isError) MessageEvent.Kind.ERROR else MessageEvent.Kind.WARNING, configName,
        if (isError) CidrWorkspaceBundle.message("collect.compiler.info.error.message") else CidrWorkspaceBundle.message("collect.compiler.info.warning.message"),
        StringUtil.replace(message.text, "\n", "\n\t")
      )
    }

  }

  companion object {
    @JvmStatic
    fun findExternalModules(project: Project): Collection<Pair<ModuleData, ExternalModule>> =
      findExternalModuleNodes(project).map {
        // Pairs each OC module node with its enclosing MODULE node; nodes without one are dropped
        // before the data is unwrapped.
        ExternalSystemApiUtil.findParent(it, ProjectKeys.MODULE) to it
      }.filter { it.first != null }
        .map { it.first!!.data to it.second.data }

    @JvmStatic
    fun findExternalModuleNodes(project: Project): Collection<DataNode<ExternalModule>> {
      // Searches project data from every registered external system manager, not only this
      // workspace's systemId.
      val systemIds = ExternalSystemApiUtil.getAllManagers().map { it.getSystemId() }
      val projectDataManager = ProjectDataManager.getInstance()
      val projectInfos = systemIds.flatMap { projectDataManager.getExternalProjectsData(project, it) }
      // Duplicate structures are removed before nulls are filtered, so a shared structure is
      // searched only once.
      val projectDataNodes = projectInfos.map { it.getExternalProjectStructure() }.distinct().filterNotNull()
      return projectDataNodes
        .flatMap { ExternalSystemApiUtil.findAll(it, ProjectKeys.MODULE) }
        .flatMap { ExternalSystemApiUtil.findAll(it, ExternalModule.OC_MODULE_KEY) }
    }

    /**
     * configurationId("Debug", "app") gives "app: Debug", and a null module name gives just
     * "Debug".
     */
    fun configurationId(baseId: String, moduleName: String?): String =
      moduleName?.let { "$it: $baseId" } ?: baseId
  }
}
