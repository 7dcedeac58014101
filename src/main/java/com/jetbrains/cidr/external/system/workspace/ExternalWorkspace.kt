/*
 * Loads the C/C++ resolve configurations of external-system modules into the OC workspace model
 * and reports the compiler information gathered for them. update() publishes updateScheduled and
 * queues doUpdate on myReloadsQueue. doUpdate saves documents, publishes updateStarted, and builds
 * a modifiable model from the first module with doUpdateOCModel. commitOCModel then commits that
 * model in a write action on the EDT, and updateFinished is published in every case. While the
 * model is built, compiler messages are logged at debug level and, unless shouldReportMessages
 * says otherwise, shown as a notification or as build events in a tool window, depending on the
 * "compiler.info.show.tab" registry flag. Subclasses supply the client key that owns the OC
 * configurations and the toolchain environment used for each one.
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
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.external.system.ExternalBundle
import com.jetbrains.cidr.external.system.ExternalLog
import com.jetbrains.cidr.external.system.ExternalLog.LOG
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.model.impl.ExternalLanguageConfigurationImpl
import com.jetbrains.cidr.external.system.ui.CompilerInfoNotificationBuilder
import com.jetbrains.cidr.external.system.ui.CompilerInfoViewManager
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.cidr.project.workspace.ReloadableWorkspace
import com.jetbrains.cidr.toolchains.EnvironmentProblems

import java.io.File
import java.nio.file.Path
import java.util.UUID

import org.jdom.Element
import org.jetbrains.annotations.NonNls

/**
 * Subclasses must supply getClientKey and createEnvironment; the environment's file separators and
 * compiler resolution feed every configuration added in doUpdateOCModel.
 */
abstract class ExternalWorkspace(project: Project) : CidrWorkspace(project),
                                                     ReloadableWorkspace,
                                                     PersistentStateComponent<Element>,
                                                     Disposable {
  /**
   * Holds the queued doUpdate tasks and is assigned in the init block at the end of the class. It
   * is cleared when the base unload reports a removal, so pending reloads are dropped.
   */
  private val myReloadsQueue: BackgroundTaskQueue

  open fun projectOpened() {
    load(true)
  }

  /**
   * Unloading with projectClosing = true also clears the reload queue whenever the base unload
   * returns true.
   */
  open override fun dispose() {
    unload(true)
  }

  /**
   * Passing null means initialize never links a directory on this path.
   */
  open override fun initializeAndStart(): Boolean = initialize(null)

  /**
   * Returns false without further work if the base start fails, and links openProjectDir only when
   * no link exists yet. Content roots are refreshed inside mergeRootsChangesDuring so the changes
   * made there are merged, and listeners on both topics hear initialized only if the project is
   * still alive.
   */
  fun initialize(openProjectDir: File?): Boolean {
    if (!super.initializeAndStart()) return false

    if (!isLinked && openProjectDir != null) {
      linkWithProject(openProjectDir.toPath(), true)
    }
    OCRootsSynchronizer.getInstance(myProject).installLegacyClasspathStorage("External")

    ApplicationManager.getApplication().runWriteAction {
      ProjectRootManagerEx.getInstanceEx(myProject).mergeRootsChangesDuring {
        if (ExternalLog.LOG.isDebugEnabled) {
          ExternalLog.LOG.debug("ExternalWorkspace initialization. Updating content roots", null)
        }
        updateContentRootsBlocking()
      }
    }

    ApplicationManager.getApplication().runReadAction {
      if (!myProject.isDisposed) {
        // projectPathOrNull can be null, in which case listeners receive a null directory.
        myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).initialized(this, projectPathOrNull?.toFile())
        myProject.messageBus.syncPublisher(CidrWorkspaceListener.TOPIC).initialized(this)
      }
    }

    return true
  }

  /**
   * Returns the base result unchanged; the queue is touched only when something was actually
   * removed.
   */
  override fun unload(projectClosing: Boolean): Boolean {
    val removed = super.unload(projectClosing)
    if (removed) {
      myReloadsQueue.clear()
    }
    return removed
  }

  /**
   * Does not reload directly: the canonical project path is marked dirty in the external projects
   * watcher, which decides when a reload happens.
   */
  override fun scheduleReload() {
    val path = ExternalSystemApiUtil.toCanonicalPath(projectPathOrNull.toString())
    ExternalProjectsManager.getInstance(project).getExternalProjectsWatcher().markDirty(path)
  }

  @NonNls
  abstract override fun getClientKey(): String

  /**
   * Before initialization, initialize is deferred until the project has opened, and only if the
   * link took effect. After initialization, a new directory just schedules a reload.
   */
  @RequiresEdt
  fun selectProjectDir(newProjectDir: Path) {
    linkWithProject(newProjectDir, true)

    if (!isInitialized) {
      if (isLinked) {
        StartupManager.getInstance(myProject).runAfterOpened { initialize(newProjectDir.toFile()) }
      }
    }
    else {
      scheduleReload()
    }
  }

  /**
   * updateScheduled is published synchronously on the caller's thread, before the background task
   * is even queued.
   */
  fun update(modules: Collection<Pair<ModuleData, ExternalModule>>) {
    ApplicationManager.getApplication().runReadAction {
      if (!myProject.isDisposed) {
        myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateScheduled(this)
      }
    }

    myReloadsQueue.run(object : Task.Backgroundable(myProject, ExternalBundle.message("external.project.reload.queue.title")) {
      override fun run(indicator: ProgressIndicator) {
        doUpdate(modules)
      }
    })
  }

  /**
   * Returns silently, with no events published, if the project is disposed or the workspace should
   * not load. It must not run under write access, because invokeAndWait below would wait on the
   * EDT while the write lock is held.
   */
  private fun doUpdate(modules: Collection<Pair<ModuleData, ExternalModule>>) {
    if (myProject.isDisposed) {
      return
    }

    if (!shouldLoadWorkspaceForProject()) {
      return
    }

    if (ApplicationManager.getApplication().isWriteAccessAllowed) {
      throw AssertionError("Project generation should not be initiated from writeAction. Will cause a deadlock.")
    }

    ApplicationManager.getApplication().invokeAndWait {
      if (!myProject.isDisposed) {
        FileDocumentManager.getInstance().saveAllDocuments()
      }
    }

    ApplicationManager.getApplication().runReadAction {
      if (!myProject.isDisposed) {
        myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateStarted(this)
      }
    }

    // The finally block pairs every updateStarted with an updateFinished, even when the update is
    // cancelled or throws.
    try {
      ProgressManager.checkCanceled()
      if (!myProject.isDisposed) {
        // Only the first module is loaded
        val ocModel = doUpdateOCModel(if (modules.isEmpty()) emptyList() else listOf(modules.first()))
        commitOCModel(ocModel)
      }
    }
    finally {
      ApplicationManager.getApplication().runReadAction {
        if (!myProject.isDisposed) {
          myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateFinished(this)
        }
      }
    }
  }

  /**
   * If the project was disposed before the write action ran, the model is disposed instead of
   * committed; otherwise content roots are refreshed right after the commit.
   */
  private fun commitOCModel(ocModel: OCWorkspace.ModifiableModel) {
    ApplicationManager.getApplication().invokeAndWait {
      ApplicationManager.getApplication().runWriteAction {
        if (myProject.isDisposed) {
          ocModel.dispose()
        }
        else {
          ocModel.commit()
          updateContentRootsBlocking()
        }
      }
    }
  }

  /**
   * Returning false suppresses both the tool window start event and all user-facing message
   * reporting; debug logging in reportMessages still happens.
   */
  protected open fun shouldReportMessages() = true


  /**
   * Needs a global progress indicator, which the background task provides; the !! fails otherwise.
   * For each configuration it adds language compiler settings and per-file sources to the model,
   * then schedules compiler info collection. On any throwable the session and model are disposed
   * and the exception is rethrown.
   */
  private fun doUpdateOCModel(modules: Collection<Pair<ModuleData, ExternalModule>>): OCWorkspace.ModifiableModel {
    val ocWorkspace = OCWorkspace.getInstance(myProject)
    val ocModel = ocWorkspace.getModifiableModel(getClientKey(), true)

    val cache = CompilerInfoCache()
    val compilerInfoSession = cache.createSession(ProgressManager.getGlobalProgressIndicator()!!)
    val messages = MultiMap<String, CompilerInfoCache.Message>()

    var cancelled = false
    val configIdToName = HashMap<String, String>()
    // Null when reporting is off, the registry flag is off, or the project or view manager is
    // already disposed.
    val startEventId = reportStartEvent()
    try {
      modules.forEach { (ideaModule, cppModule) ->
        cppModule.resolveConfigurations.forEach { configuration ->
          ProgressManager.checkCanceled()

          val environmentProblems = EnvironmentProblems()
          val environment = createEnvironment(myProject, configuration.toolchainName, environmentProblems,
                                              /*checkIfFunctional*/ false, null)
          environmentProblems.throwAsExecutionException()
          // If createEnvironment returns null, the assertion only logs, and environment!! on the
          // next statement throws.
          LOG.assertTrue(environment != null)

          // With more than one module the module id is prefixed: configuration "Debug" in module
          // "app" becomes "app: Debug"; with one module the id stays "Debug".
          val configurationId = configurationId(configuration.id, if (modules.size > 1) ideaModule.id else null)
          configIdToName[configurationId] = configuration.id
          val config = ocModel.addConfiguration(configurationId, configuration.configName, configuration.variant?.let { OCVariant(it) },
                                                environment!!.supportedFileSeparators)

          configuration.languageConfigurations.forEach { configLanguage ->
            ProgressManager.checkCanceled()

            // ExternalLanguageConfigurationImpl resolves its compiler kind against the
            // environment; any other implementation supplies the kind it stores.
            val compilerKind = if (configLanguage is ExternalLanguageConfigurationImpl) {
              configLanguage.resolveCompiler(myProject, environment)
            }
            else {
              configLanguage.compilerKind
            }

            val settings = config.getLanguageCompilerSettings(configLanguage.languageKind)
            settings.setCompiler(compilerKind, configLanguage.compilerExecutable, configuration.buildWorkingDir)
            settings.setCompilerSwitches(CidrSwitchBuilder().addAllRaw(configLanguage.compilerSwitches).build())
          }

          configuration.fileConfigurations.forEach { configSourceFile ->
            ProgressManager.checkCanceled()

            // A file with no switches of its own takes its language's (null, not an empty list).
            val switches = configSourceFile.compilerSwitches.takeIf { it.isNotEmpty() }?.let { CidrSwitchBuilder().addAllRaw(it).build() }
            config.addSource(VfsUtil.fileToUrl(configSourceFile.file), configSourceFile.languageKind)
              .setCompilerSwitches(switches)
          }

          // Collection runs inside the session; its messages reach the messages map only through
          // waitForAll after the loop.
          compilerInfoSession.schedule(configuration.id, config, environment, projectPath.toString())
        }
      }

      compilerInfoSession.waitForAll(messages)
      ocModel.preCommit()
    }
    catch (ex: Throwable) {
      // Only ProcessCanceledException counts as cancellation, which later turns the finish event
      // into a skipped result rather than a failure.
      if (ex is ProcessCanceledException) cancelled = true
      compilerInfoSession.dispose()
      ocModel.dispose()
      throw ex
    }
    finally {
      // Runs after the catch rethrows too, so reporting happens even on failure, using whatever
      // messages were gathered; that may be none if waitForAll was never reached.
      reportMessages(messages, startEventId, cancelled)
    }

    return ocModel
  }

  /**
   * May return null; doUpdateOCModel does not tolerate a null result.
   */
  abstract fun createEnvironment(project: Project?,
                                 toolchainNameOrNullForDefault: String?,
                                 problems: EnvironmentProblems,
                                 checkIfFunctional: Boolean,
                                 onMissingToolchain: Runnable?): CidrToolEnvironment?

  fun updateResolveConfiguration(resolveConfiguration: ExternalResolveConfiguration,
                                 block: (ExternalResolveConfigurationModifiableModel) -> Unit) {
    // The lookup uses an id with no module prefix, so it finds only configurations created when a
    // single module was loaded. The model is disposed in finally on every path, including the
    // early returns, which leave it uncommitted.
    val ocModel = OCWorkspace.getInstance(myProject).getModifiableModel(getClientKey())
    try {
      val configurationId = configurationId(resolveConfiguration.id, null)

      val resolveConfigurationModel = ocModel.getConfigurationById(configurationId)
      if (resolveConfigurationModel == null) {
        LOG.warn("Resolve configuration model '$configurationId' not found - update failed", Throwable())
        return
      }

      if (project.isDisposed) return

      val model = ExternalResolveConfigurationModifiableModel(this, ocModel, resolveConfigurationModel)
      // The block edits sources through the wrapper; preCommit and commitOCModel apply the changes
      // only after it returns normally.
      block.invoke(model)

      ocModel.preCommit()
      commitOCModel(ocModel)
    }
    finally {
      ocModel.dispose()
    }
  }

  /**
   * Limits callers to adding and removing sources in one resolve configuration of the shared
   * modifiable model.
   */
  data class ExternalResolveConfigurationModifiableModel(private val owner: ExternalWorkspace,
                                                         internal val ocModel: OCWorkspace.ModifiableModel,
                                                         private val configModel: OCResolveConfiguration.ModifiableModel) {
    fun addSource(file: VirtualFile, languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
      return configModel.addSource(file, languageKind)
    }

    fun removeSource(file: VirtualFile) {
      configModel.removeSource(file)
    }
  }

  /**
   * Uses this client's configurations plus the roots from collectRoots, and passes empty lists for
   * the remaining arguments.
   */
  override fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo {
    val configurations = OCWorkspace.getInstance(myProject).getConfigurations(getClientKey())
    return CidrWorkspace.createRootsInfo(configurations, collectRoots(contentRoot), emptyList(), emptyList())
  }

  /**
   * contentRoot null with project path /p gives [/p]; when both are null the list is empty.
   */
  private fun collectRoots(contentRoot: File?): List<File> {
    return listOfNotNull(contentRoot, projectPathOrNull?.toFile())
  }

  /**
   * The base state is written to and read back from a JDOM element by getState and loadState.
   */
  override fun getState(): Element? {
    return this.baseState.createElement()
  }

  override fun noStateLoaded() {
    // The explicit super<CidrWorkspace> qualifier picks the CidrWorkspace implementation among the
    // supertypes.
    super<CidrWorkspace>.noStateLoaded()
  }

  override fun loadState(element: Element) {
    this.loadBaseState(CidrWorkspace.State.loadStateElement(element))
  }

  /**
   * Creates a random task id and sends the start event under a read action. Returning null makes
   * reportMessagesInToolWindow skip all later events.
   */
  private fun reportStartEvent(): UUID? {
    if (!shouldReportMessages()) return null
    if (!Registry.get("compiler.info.show.tab").asBoolean()) return null

    val taskId = UUID.randomUUID()

    val descriptor = DefaultBuildDescriptor(taskId,
                                            ExternalBundle.message("collect.compiler.info.task.display.name"),
                                            projectPath.toString(),
                                            System.currentTimeMillis())

    val startEvent = StartBuildEventImpl(descriptor, ExternalBundle.message("collect.compiler.info.task.display.name"))
    return ApplicationManager.getApplication().runReadAction(Computable {
      if (myProject.isDisposed) return@Computable null
      val viewManager = myProject.getService(CompilerInfoViewManager::class.java)
      if (Disposer.isDisposed(viewManager)) return@Computable null
      viewManager.onEvent(taskId, startEvent)
      return@Computable taskId
    })
  }

  /**
   * Debug logging covers every message, with an "Error: " or "Warning: " prefix, regardless of
   * shouldReportMessages. When the registry flag is off, startEventId is always null, which
   * matches the notification branch taken.
   */
  private fun reportMessages(messages: MultiMap<String, CompilerInfoCache.Message>,
                             startEventId: UUID?,
                             isCancelled: Boolean) {
    if (LOG.isDebugEnabled) {
      if (isCancelled) LOG.debug(CidrWorkspaceBundle.message("collect.compiler.info.cancelled.message"))
      messages.values().forEach {
        LOG.debug(when (it.type) {
                    CompilerInfoCache.Message.Type.ERROR -> "Error: "
                    CompilerInfoCache.Message.Type.WARNING -> "Warning: "
                  } + it.text)
      }
    }

    if (!shouldReportMessages()) return

    if (!Registry.get("compiler.info.show.tab").asBoolean()) {
      reportMessagesAsNotification(messages, isCancelled)
    }
    else {
      reportMessagesInToolWindow(messages, startEventId, isCancelled)
    }
  }

  private fun reportMessagesAsNotification(messages: MultiMap<String, CompilerInfoCache.Message>, isCancelled: Boolean) {
    val builder = CompilerInfoNotificationBuilder(messages, isCancelled)
    builder.notify(project)
  }

  private fun reportMessagesInToolWindow(messages: MultiMap<String, CompilerInfoCache.Message>,
                                         startEventId: UUID?,
                                         isCancelled: Boolean) {
    if (startEventId == null) return
    // The sequence is lazy, so reportConfigInToolWindow runs only when forEach consumes it inside
    // the read action below, and not at all if the project or view manager is gone. Only
    // configurations with at least one error or warning are kept, which satisfies the assertion
    // there.
    val configEvents = messages
      .entrySet()
      .asSequence()
      .filter {
        it.value.any { message ->
          message.type == CompilerInfoCache.Message.Type.ERROR || message.type == CompilerInfoCache.Message.Type.WARNING
        }
      }
      .map { reportConfigInToolWindow(it.key, it.value as List<CompilerInfoCache.Message>, startEventId) }
      .flatten()

    // Warnings alone still count as success. Cancellation takes precedence over both outcomes: a
    // cancelled run with errors reports the cancelled message and a skipped result.
    val firstError = messages.values().find { it.type == CompilerInfoCache.Message.Type.ERROR }
    val isSuccess = firstError == null
    val finishMessage = when {
      isCancelled -> CidrWorkspaceBundle.message("collect.compiler.info.cancelled.message")
      isSuccess -> ExternalBundle.message("collect.compiler.info.task.finish.successful.message")
      else -> CidrWorkspaceBundle.message("collect.compiler.info.error.message")
    }

    // Used only for the FailureResultImpl branch below.
    val finishDescription = CidrWorkspaceBundle.message("collect.compiler.info.error.message")
    val finishEvent = FinishBuildEventImpl(startEventId, null, System.currentTimeMillis(), finishMessage,
                                           when {
                                             isCancelled -> SkippedResultImpl()
                                             isSuccess -> SuccessResultImpl()
                                             else -> FailureResultImpl(finishDescription, null)
                                           }
    )

    ApplicationManager.getApplication().runReadAction {
      if (!myProject.isDisposed) {
        val viewManager = myProject.getService(CompilerInfoViewManager::class.java)
        if (!Disposer.isDisposed(viewManager)) {
          configEvents.forEach { viewManager.onEvent(startEventId, it) }
          viewManager.onEvent(startEventId, finishEvent)
        }
      }
    }

    // Any message, even a warning, activates the build tool window later on the EDT. This is
    // skipped in headless mode and expires if the project is disposed first.
    if (!messages.isEmpty && !ApplicationManager.getApplication().isHeadlessEnvironment) {
      ApplicationManager.getApplication().invokeLater(
        { BuildContentManager.getInstance(myProject).orCreateToolWindow.activate(null, false) },
        myProject.disposed
      )
    }
  }

  /**
   * Errors come before warnings, and each becomes its own event under configName with a generic
   * title. The detail text is indented after each line break, so "a\nb" becomes "a\n\tb".
   */
  private fun reportConfigInToolWindow(configName: @NlsSafe String,
                                       messages: List<CompilerInfoCache.Message>,
                                       parentId: Any?): List<BuildEvent> {
    val errors = messages.filter { it.type == CompilerInfoCache.Message.Type.ERROR }
    val warnings = messages.filter { it.type == CompilerInfoCache.Message.Type.WARNING }
    LOG.assertTrue(errors.isNotEmpty() || warnings.isNotEmpty())

    return (errors + warnings).map {
      val isError = it.type == CompilerInfoCache.Message.Type.ERROR
      val message = if (isError) CidrWorkspaceBundle.message("collect.compiler.info.error.message")
      else CidrWorkspaceBundle.message("collect.compiler.info.warning.message")

      val detailedMessage = StringUtil.replace(it.text, "\n", "\n\t")
      MessageEventImpl(parentId, if (isError) MessageEvent.Kind.ERROR else MessageEvent.Kind.WARNING, configName, message,
                       detailedMessage)
    }
  }

  companion object {
    @JvmStatic
    fun findExternalModules(project: Project): Collection<Pair<ModuleData, ExternalModule>> {
      return findExternalModuleNodes(project)
        .map { ExternalSystemApiUtil.findParent(it, ProjectKeys.MODULE) to it }
        .filter { it.first != null }
        .map { it.first!!.data to it.second.data }
    }

    @JvmStatic
    fun findExternalModuleNodes(project: Project): Collection<DataNode<ExternalModule>> {
      val managersIds = ExternalSystemApiUtil.getAllManagers().map { it.systemId }
      val projectDataManager = ProjectDataManager.getInstance()
      val projectDataNodes =
        managersIds
          .flatMap { id: ProjectSystemId -> projectDataManager.getExternalProjectsData(project, id) }
          .map { it.externalProjectStructure }
          .distinct()

      return projectDataNodes.filterNotNull().flatMap { ExternalSystemApiUtil.findAll(it, ProjectKeys.MODULE) }
        .flatMap { ExternalSystemApiUtil.findAll(it, ExternalModule.OC_MODULE_KEY) }
    }

    /**
     * configurationId("Debug", "app") gives "app: Debug"; configurationId("Debug", null) gives
     * "Debug".
     */
    internal fun configurationId(baseId: String, moduleName: String?): String = moduleName?.let { "$it: $baseId" } ?: baseId
  }

  init {
    myReloadsQueue = BackgroundTaskQueue(myProject, ExternalBundle.message("external.project.reload.queue.title"))
    // Makes queued tasks run asynchronously in tests as well, with that setting tied to this
    // workspace's disposal.
    myReloadsQueue.setForceAsyncInTests(true, this)
  }
}
