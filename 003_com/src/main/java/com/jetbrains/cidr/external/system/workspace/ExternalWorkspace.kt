/*
 * Loads C/C++ resolve configurations from external-system project data into the OC workspace model
 * and reports compiler-info problems found while doing so. A call to update publishes
 * updateScheduled and queues a background task. That task saves documents and publishes
 * updateStarted. It then builds a modifiable OC model from the first module's configurations,
 * commits it in a write action on the event thread, and publishes updateFinished. While the model
 * is built, compiler info is collected through a CompilerInfoCache session. The resulting messages
 * go either to a notification or to build-tool-window events, depending on the
 * "compiler.info.show.tab" registry key. Subclasses supply the tool environment and the client key
 * under which the OC model and its configurations are stored.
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
import com.intellij.openapi.components.ProjectComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.external.system.ExternalBundle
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
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.jdom.Element
import org.jetbrains.annotations.NonNls
import java.io.File
import java.util.UUID

/**
 * Base workspace for external-system C/C++ projects; subclasses must provide createEnvironment and
 * clientKey, and doUpdateOCModel and collectRootsInfo both depend on the two agreeing.
 */
abstract class ExternalWorkspace(project: Project) : CidrWorkspace(project), PersistentStateComponent<Element>, ProjectComponent, Disposable {
  /**
   * Serializes reload tasks so updates run one after another off the caller's thread; unload
   * clears it, dropping tasks that have not started yet.
   */
  private val myReloadsQueue = BackgroundTaskQueue(myProject, ExternalBundle.message("external.project.reload.queue.title"))
    .apply { setForceAsyncInTests(true, this@ExternalWorkspace) }

  companion object {
    @JvmStatic
    fun findExternalModules(project: Project): Collection<Pair<ModuleData, ExternalModule>> {
      return findExternalModuleNodes(project).map {
        ExternalSystemApiUtil.findParent(it, ProjectKeys.MODULE) to it
      }.filter {
        it.first != null
      }.map {
        it.first!!.data to it.second.data
      }
    }

    @JvmStatic
    fun findExternalModuleNodes(project: Project): Collection<DataNode<ExternalModule>> {
      val systemIds = ExternalSystemApiUtil.getAllManagers().map { it.systemId }
      val projectDataManager = ProjectDataManager.getInstance()
      return systemIds
        .flatMap { projectDataManager.getExternalProjectsData(project, it) }
        .map { it.externalProjectStructure }
        .distinct()
        .filterNotNull()
        .flatMap { ExternalSystemApiUtil.findAll(it, ProjectKeys.MODULE) }
        .flatMap { ExternalSystemApiUtil.findAll(it!!, ExternalModule.OC_MODULE_KEY) }
    }

    /**
     * Example: baseId "Debug" with moduleName "app" gives "app: Debug", and with null it gives
     * "Debug"; updateResolveConfiguration always looks up the unprefixed form.
     */
    private fun configurationId(baseId: String, moduleName: String?) =
      if (moduleName == null) baseId else "$moduleName: $baseId"
  }

  /**
   * doUpdateOCModel calls this with checkIfFunctional false and no missing-toolchain callback,
   * then throws any recorded problems and treats a null result as an assertion failure.
   */
  abstract fun createEnvironment(
    project: Project?, toolchainNameOrNullForDefault: String?,
    problems: EnvironmentProblems, checkIfFunctional: Boolean, onMissingToolchain: Runnable?
  ): CidrToolEnvironment?

  override fun projectOpened() {
    load(true)
  }

  override fun projectClosed() {
    unload(true)
  }

  override fun dispose() {
  }

  override fun initializeAndStart(): Boolean {
    return initialize(null)
  }

  /**
   * Returns false without linking or notifying when base initialization fails. Otherwise it links
   * to openProjectDir only if not already linked, runs the initialize write action, and then tells
   * listeners unless the project was disposed meanwhile.
   */
  fun initialize(openProjectDir: File?): Boolean {
    if (!super.initializeAndStart()) {
      return false
    }

    if (!isLinked && openProjectDir != null) {
      linkWithProject(openProjectDir.toPath())
    }

    ApplicationManager.getApplication().runWriteAction(InitializeWriteAction(this))

    ApplicationManager.getApplication().runReadAction {
      if (!myProject.isDisposed) {
        val listener = myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC)
        listener.initialized(this, projectPathOrNull?.toFile())
      }
    }
    return true
  }

  /**
   * Pending reloads are discarded only when the base unload actually succeeded, so a refused
   * unload leaves queued updates intact.
   */
  override fun unload(projectClosing: Boolean): Boolean {
    val unload = super.unload(projectClosing)
    if (unload) {
      myReloadsQueue.clear()
    }
    return unload
  }

  /**
   * Returns before the update runs: listeners get updateScheduled synchronously on the caller's
   * thread, while the model rebuild happens later on the reload queue.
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
   * Runs on the reload queue's background thread. It silently does nothing for a disposed project
   * or when the base class says the workspace should not load.
   */
  private fun doUpdate(modules: Collection<Pair<ModuleData, ExternalModule>>) {
    if (myProject.isDisposed) return
    if (!shouldLoadWorkspaceForProject()) return

    if (ApplicationManager.getApplication().isWriteAccessAllowed) {
      throw AssertionError("Project generation should not be initiated from writeAction. Will cause a deadlock.")
    }

    // Blocks the background thread until all documents are saved on the event thread; this is why
    // the write-action check above must come first.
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

    val ocModel: OCWorkspace.ModifiableModel
    try {
      ProgressManager.checkCanceled()
      if (!myProject.isDisposed) {
        // refresh only for the first module
        val singleModuleModel = if (modules.isEmpty()) emptyList() else listOf(modules.first())
        // Because at most one module is passed, doUpdateOCModel never sees more than one module,
        // so the ids it creates carry no module prefix and match updateResolveConfiguration's
        // lookup.
        ocModel = doUpdateOCModel(singleModuleModel)
        commitOCModel(ocModel)
      }
    }
    finally {
      // Runs even when building or committing throws, including on cancellation, so listeners
      // always get updateFinished once the body was entered.
      ApplicationManager.getApplication().runReadAction {
        if (!myProject.isDisposed) {
          myProject.messageBus.syncPublisher(ExternalWorkspaceListener.TOPIC).updateFinished(this)
        }
      }
    }
  }

  /**
   * Hops to the event thread and waits there, so the caller does not continue until the write
   * action has run the commit.
   */
  private fun commitOCModel(ocModel: OCWorkspace.ModifiableModel) {
    ApplicationManager.getApplication().invokeAndWait {
      ApplicationManager.getApplication().runWriteAction(CommitOCModelComputable(this, ocModel))
    }
  }

  @get:NonNls
  abstract val clientKey: String

  /**
   * Builds a fresh model for clientKey from each module's resolve configurations and gathers
   * compiler info for every configuration. It returns the model uncommitted; on any failure it
   * disposes the model and rethrows.
   */
  private fun doUpdateOCModel(modules: Collection<Pair<ModuleData, ExternalModule>>): OCWorkspace.ModifiableModel {
    val ocWorkspace = OCWorkspace.getInstance(myProject)
    val ocModel = ocWorkspace.getModifiableModel(clientKey, true)

    val cache = CompilerInfoCache()
    // Requires a global progress indicator, as the reload queue's background task provides;
    // without one the !! throws before any work is done.
    val compilerInfoSession = cache.createSession(ProgressManager.getGlobalProgressIndicator()!!)
    val messages = MultiMap<String, CompilerInfoCache.Message>()
    var cancelled = false
    val configIdToName = HashMap<String, String>()

    // Null when reporting is disabled, the tab registry key is off, or the project or view manager
    // is disposed; the tool-window report is then skipped.
    val startEventId = reportStartEvent()

    try {
      for ((ideaModule, cppModule) in modules) {
        for (configuration in cppModule.getResolveConfigurations()) {
          ProgressManager.checkCanceled()
          val environmentProblems = EnvironmentProblems()
          val environment = createEnvironment(myProject, configuration.toolchainName, environmentProblems, false, null)
          // An environment problem aborts the whole update before this configuration is added,
          // which sends control to the catch block below.
          environmentProblems.throwAsExecutionException()
          LOG.assertTrue(environment != null)

          // A module prefix is added only when several modules are processed, keeping ids unique
          // across modules.
          val configurationId = configurationId(configuration.id, if (modules.size > 1) ideaModule.id else null)
          configIdToName[configurationId] = configuration.id
          val config = ocModel.addConfiguration(
            configurationId,
            configuration.configName,
            configuration.variant?.let { OCVariant(it) },
            environment!!.supportedFileSeparators
          )
          for (configLanguage in configuration.getLanguageConfigurations()) {
            ProgressManager.checkCanceled()
            // ExternalLanguageConfigurationImpl derives its compiler kind from the environment
            // just created; other implementations report a fixed kind.
            val compilerKind = if (configLanguage is ExternalLanguageConfigurationImpl) configLanguage.resolveCompiler(environment)
            else configLanguage.compilerKind
            config.getLanguageCompilerSettings(configLanguage.languageKind).apply {
              setCompiler(
                compilerKind,
                configLanguage.compilerExecutable,
                configuration.buildWorkingDir
              )
              setCompilerSwitches(
                CidrSwitchBuilder().addAllRaw(configLanguage.compilerSwitches).build()
              )
            }
          }
          for (configSourceFile in configuration.getFileConfigurations()) {
            ProgressManager.checkCanceled()
            val switches = CidrSwitchBuilder().addAllRaw(configSourceFile.compilerSwitches).build()
            // Each source file is registered by URL with its own raw switches, on top of the
            // language-level switches set above.
            config.addSource(VfsUtil.fileToUrl(configSourceFile.file), configSourceFile.languageKind)
              .setCompilerSwitches(switches)
          }
          // Compiler info runs asynchronously per configuration; waitForAll below blocks until
          // every scheduled job ends and fills the messages.
          compilerInfoSession.schedule(configuration.id, config, environment)
        }
      }
      compilerInfoSession.waitForAll(messages)
      ocModel.preCommit()
    }
    catch (ex: Throwable) {
      if (ex is ProcessCanceledException) {
        cancelled = true
      }
      compilerInfoSession.dispose()
      ocModel.dispose()
      throw ex
    }
    finally {
      // Reports whatever messages were collected, on success and on failure alike; after an early
      // failure the map may be empty.
      reportMessages(messages, startEventId, cancelled)
    }

    return ocModel
  }

  /**
   * Synchronized on the workspace so concurrent edits do not interleave. The configuration must
   * already exist under its unprefixed id, or the !! throws. The model is disposed on every path,
   * including after a successful commit.
   */
  @Synchronized
  fun updateResolveConfiguration(
    resolveConfiguration: ExternalResolveConfiguration,
    block: ExternalResolveConfigurationModifiableModel.() -> Unit) {
    val ocModel = OCWorkspace.getInstance(myProject).getModifiableModel(clientKey)
    val configModel = ocModel.getConfigurationById(configurationId(resolveConfiguration.id, null))!!
    val model = ExternalResolveConfigurationModifiableModel(this, ocModel, configModel)
    // Checked after the model is obtained so that the model can still be disposed before
    // returning.
    if (project.isDisposed) {
      ocModel.dispose()
      return
    }
    try {
      block(model)
      ocModel.preCommit()
      commitOCModel(ocModel)
    }
    finally {
      ocModel.dispose()
    }
  }

  /**
   * Restricts the caller's block to adding and removing sources of one configuration; ocModel is
   * internal so the workspace can pre-commit and commit it afterwards.
   */
  data class ExternalResolveConfigurationModifiableModel(
    private val owner: ExternalWorkspace,
    internal val ocModel: OCWorkspace.ModifiableModel,
    private val configModel: OCResolveConfiguration.ModifiableModel
  ) {
    fun addSource(file: VirtualFile, languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel =
      configModel.addSource(file, languageKind)

    fun removeSource(file: VirtualFile): Unit =
      configModel.removeSource(file)
  }

  /**
   * Uses the configurations stored under clientKey, with contentRoot and the project path as
   * roots; whichever of the two is null is left out.
   */
  override fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo {
    val configurations = OCWorkspace.getInstance(myProject).getConfigurations(clientKey)
    return CidrWorkspace.createRootsInfo(configurations, collectRoots(contentRoot), emptyList(), emptyList())
  }

  private fun collectRoots(contentRoot: File?): List<File> = listOfNotNull(contentRoot, projectPathOrNull?.toFile())

  override fun getState(): Element? {
    return baseState.createElement()
  }

  override fun noStateLoaded() {
    super.noStateLoaded()
  }

  override fun loadState(element: Element) {
    loadBaseState(State.loadStateElement(element))
  }

  /**
   * Subclasses can return false to turn off the start event and all user-visible reporting; debug
   * logging still happens.
   */
  protected open fun shouldReportMessages(): Boolean = true

  /**
   * Sends a start event to the compiler-info view and returns its id, which later message and
   * finish events use as their parent.
   */
  private fun reportStartEvent(): UUID? {
    if (!shouldReportMessages()) return null
    if (!Registry.get("compiler.info.show.tab").asBoolean()) return null
    val taskId = UUID.randomUUID()
    val descriptor = DefaultBuildDescriptor(taskId,
                                            ExternalBundle.message("collect.compiler.info.task.display.name"),
                                            projectPath.toString(), System.currentTimeMillis())
    val startEvent = StartBuildEventImpl(descriptor, ExternalBundle.message("collect.compiler.info.task.display.name"))
    return ApplicationManager.getApplication().runReadAction(Computable<UUID?> {
      if (myProject.isDisposed) {
        return@Computable null
      }
      val viewManager = ServiceManager.getService(myProject, CompilerInfoViewManager::class.java)
      if (Disposer.isDisposed(viewManager)) return@Computable null
      viewManager.onEvent(taskId, startEvent)
      return@Computable taskId
    })
  }

  private fun reportMessages(messages: MultiMap<String, CompilerInfoCache.Message>, startEventId: UUID?, isCancelled: Boolean) {
    if (LOG.isDebugEnabled) {
      if (isCancelled) {
        LOG.debug(CidrWorkspaceBundle.message("collect.compiler.info.cancelled.message"))
      }

      // Each message is logged with a prefix chosen by its type; the !! assumes every message has
      // a type.
      for (it in messages.values()) {
        LOG.debug("${when(it.type!!) {
          CompilerInfoCache.Message.Type.ERROR -> "Error: "
          CompilerInfoCache.Message.Type.WARNING -> "Warning: "
        }}${it.text}")
      }
    }

    if (!shouldReportMessages()) return

    // With the tab registry key off, a notification is shown; with it on, events go to the tool
    // window. The key is also read in reportStartEvent, so a null start id simply skips the
    // tool-window path.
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

  private fun reportMessagesInToolWindow(messages: MultiMap<String, CompilerInfoCache.Message>, startEventId: UUID?, isCancelled: Boolean) {
    if (startEventId == null) return
    // Built lazily as a sequence, so the per-configuration events are created only when forEach
    // runs inside the read action below. Empty entries are filtered out, which keeps the assertion
    // in reportConfigInToolWindow from firing.
    val configEvents = messages.entrySet()
      .asSequence()
      .filter { it.value.isNotEmpty() }
      .map { reportConfigInToolWindow(it.key, it.value as List<CompilerInfoCache.Message>, startEventId) }
      .flatten()
    // Cancellation outranks errors. Example: only warnings and no cancellation give the successful
    // message with SuccessResultImpl; a single error gives FailureResultImpl.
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
      })

    ApplicationManager.getApplication().runReadAction {
      if (!myProject.isDisposed) {
        val viewManager = ServiceManager.getService(myProject, CompilerInfoViewManager::class.java)
        if (!Disposer.isDisposed(viewManager)) {
          configEvents.forEach { viewManager.onEvent(startEventId, it) }
          viewManager.onEvent(startEventId, finishEvent)
        }
      }
    }

    // The build tool window is brought up later on the event thread, only when there are messages
    // and the IDE has a UI; the request expires if the project is disposed first.
    if (!messages.isEmpty && !ApplicationManager.getApplication().isHeadlessEnvironment) {
      ApplicationManager.getApplication().invokeLater({
                                                        BuildContentManager.getInstance(myProject).getOrCreateToolWindow().activate(null, false)
                                                      }, myProject.disposed)
    }
  }

  /**
   * Turns one configuration's messages into events grouped under configName, with all errors
   * placed before all warnings whatever their original order.
   */
  private fun reportConfigInToolWindow(@NlsSafe configName: String,
                                       messages: List<CompilerInfoCache.Message>,
                                       parentId: Any?): List<BuildEvent> {
    val errors = messages.filter { it.type == CompilerInfoCache.Message.Type.ERROR }
    val warnings = messages.filter { it.type == CompilerInfoCache.Message.Type.WARNING }
    LOG.assertTrue(errors.isNotEmpty() || warnings.isNotEmpty())

    return (errors + warnings).map { message ->
      val isError = message.type == CompilerInfoCache.Message.Type.ERROR
      val eventMessage = if (isError) {
        CidrWorkspaceBundle.message("collect.compiler.info.error.message")
      }
      else {
        CidrWorkspaceBundle.message("collect.compiler.info.warning.message")
      }
      // shift content on the next line
      val details = StringUtil.replace(message.text, "\n", "\n\t")
      // Example: the text "a\nb" becomes "a\n\tb" in the event details.
      MessageEventImpl(parentId, if (isError) MessageEvent.Kind.ERROR else MessageEvent.Kind.WARNING, configName, eventMessage, details)
    }
  }
}
