/*
 * Turns a compile_commands.json found in the project directory into an external-system data tree:
 * a project node with one module node, whose child is a C++ module built from the database's
 * commands. The task is registered with the cancellation service, the database is located, a
 * toolchain environment is created, the JSON is parsed into a model, and each file's command is
 * converted into a resolve configuration. A state node holding the toolchain hash is then
 * attached. Progress goes to the listener as start/finish event pairs for parsing, import and each
 * unresolved compiler, nested under an optional parent id taken from the settings' user data.
 * Cancellation is polled between steps, and the two entry points turn ProcessCanceledException
 * into ExternalSystemException.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.BuildIssueEventImpl
import com.intellij.execution.ExecutionException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ExpirableExecutor
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureImpl
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.externalSystem.model.task.event.FailureResultImpl
import com.intellij.openapi.externalSystem.model.task.event.OperationResult
import com.intellij.openapi.externalSystem.model.task.event.SuccessResultImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBLog.LOG
import com.jetbrains.cidr.cpp.compdb.getID
import com.jetbrains.cidr.cpp.compdb.model.CompDBModel
import com.jetbrains.cidr.cpp.compdb.model.CompDBModelCommandObject
import com.jetbrains.cidr.cpp.compdb.model.CompDBModelResult
import com.jetbrains.cidr.cpp.compdb.model.Failure
import com.jetbrains.cidr.cpp.compdb.model.Success
import com.jetbrains.cidr.cpp.compdb.model.toEvents
import com.jetbrains.cidr.cpp.compdb.settings.CompDBExecutionSettings
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommandConverter
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.build.issue.EnvironmentIssue
import com.jetbrains.cidr.external.system.ExternalBundle
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.model.impl.ExternalModuleImpl
import com.jetbrains.cidr.external.system.service.ExternalTaskDisposableCancellationService
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import gnu.trove.THashSet
import java.io.File
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

class CompDBProjectResolver : ExternalSystemProjectResolver<CompDBExecutionSettings> {

  /**
   * Entry point that owns the cancellation lifecycle of the task: it starts tracking id before
   * resolving and, in the finally block, finishes it on success, failure or cancellation alike.
   * isPreviewMode is not used, so a preview resolve does the full work.
   */
  override fun resolveProjectInfo(id: ExternalSystemTaskId, projectPath: String,
                                  isPreviewMode: Boolean,
                                  settings: CompDBExecutionSettings?,
                                  listener: ExternalSystemTaskNotificationListener): DataNode<ProjectData>? = try {
    // Only the null check on the started handle matters here; a null start aborts before any file
    // is touched.
    ExternalTaskDisposableCancellationService.getInstance().start(id)
    ?: throw IllegalArgumentException(CompDBBundle.message("project.resolver.unexpected.error.message"))
    doResolveProjectInfo(id, projectPath, settings, listener)
  }
  catch (ex: ProcessCanceledException) {
    // Only cancellation is rewrapped; every other exception leaves this method unchanged, after
    // the finally block has run.
    throw ExternalSystemException(CompDBBundle.message("project.resolver.cancelled.message"))
  }
  finally {
    ExternalTaskDisposableCancellationService.getInstance().finish(id)
  }

  /**
   * Unlike resolveProjectInfo, this neither starts nor finishes tracking, so the caller must
   * already have started task id with the cancellation service and must finish it itself;
   * otherwise findDisposable yields null and the call fails at once.
   */
  fun resolveProjectMakefile(id: ExternalSystemTaskId, projectPath: String,
                             settings: CompDBExecutionSettings?,
                             listener: ExternalSystemTaskNotificationListener
  ): DataNode<ProjectData>? = try {
    ExternalTaskDisposableCancellationService.getInstance().findDisposable(id)
    ?: throw IllegalArgumentException(CompDBBundle.message("project.resolver.unexpected.error.message"))
    doResolveProjectInfo(id, projectPath, settings, listener)
  }
  catch (ex: ProcessCanceledException) {
    throw ExternalSystemException(CompDBBundle.message("project.resolver.cancelled.message"))
  }

  /**
   * Cancellation is only requested here; the running resolve notices it at its next checkCancelled
   * call or when the task's disposable expires.
   */
  override fun cancelTask(taskId: ExternalSystemTaskId,
                          listener: ExternalSystemTaskNotificationListener): Boolean {
    return ExternalTaskDisposableCancellationService.getInstance().cancel(taskId)
  }

  /**
   * Called between the expensive steps so that a cancelled task stops at those points; what it
   * does for a cancelled id is decided by the service.
   */
  fun checkCancelled(taskId: ExternalSystemTaskId) {
    ExternalTaskDisposableCancellationService.getInstance().checkCancelled(taskId)
  }

  /**
   * Builds the project and module nodes, then hangs the C++ module under the module node; a null
   * module makes the whole result null instead of a half-filled tree.
   */
  private fun doResolveProjectInfo(id: ExternalSystemTaskId,
                                   projectPath: String,
                                   settings: CompDBExecutionSettings?,
                                   listener: ExternalSystemTaskNotificationListener
  ): DataNode<ProjectData>? {
    val projectPathIO = File(projectPath)
    // A path to a file is replaced by its parent folder, so "/src/app/compile_commands.json"
    // resolves from "/src/app"; a bare relative name such as "foo" that is not a directory has no
    // parent and is rejected.
    val projectDirIO = (if (projectPathIO.isDirectory) projectPathIO else projectPathIO.parentFile)
                       ?: throw IllegalArgumentException(ExternalBundle.message("project.path.invalid.message", projectPath))

    // Declared outside the read action because the lambda assigns it and the value is needed after
    // the lock is released.
    var database: VirtualFile? = null

    try {
      // The VFS lookups need read access; the lookup with refresh true makes a folder created on
      // disk after the last VFS scan visible.
      runReadAction {
        val projectDir = VfsUtil.findFileByIoFile(projectDirIO, true) ?:
                         throw IllegalArgumentException(ExternalBundle.message("project.path.invalid.message", projectDirIO.path))

        // Only a file named exactly compile_commands.json directly inside the project folder is
        // accepted; subfolders are not searched.
        database = VfsUtil.findRelativeFile(projectDir, "compile_commands.json")
                   ?: throw IllegalArgumentException(CompDBBundle.message("compilation.database.file.not.found.message", projectDirIO.path))
        checkCancelled(id)
      }
    }
    catch (ex: ExecutionException) {
      // Execution failures from the read action are rewrapped so the external-system framework
      // reports them as import errors.
      throw ExternalSystemException(ex)
    }

    // Guards the case where the read action ended without assigning the file; the exception
    // carries no message.
    val compilationDatabaseFile = database ?: throw ExternalSystemException()

    val projectName = projectDirIO.name
    // The module file location is the project store folder inside the project directory, not next
    // to the database.
    val modulePath = File(projectDirIO.path, Project.DIRECTORY_STORE_FOLDER)

    // Project and module both take the folder name, and each gets its own id from getID; the
    // project's own and linked paths are both the folder, while the module keeps the original
    // projectPath, which may be the file.
    val projectData = ProjectData(getID(), projectName, projectDirIO.path, projectDirIO.path)

    val projectNode = DataNode(ProjectKeys.PROJECT, projectData, null)
    val moduleNode = projectNode.createChild(ProjectKeys.MODULE,
                                             ModuleData(projectName, getID(),
                                                        ModuleTypeManager.getInstance().defaultModuleType.id,
                                                        projectName, modulePath.path, projectPath))

    checkCancelled(id)

    LOG.debug("Resolving CompDB $projectName project")

    // Missing settings fall back to the defaults, so toolchain selection and user data lookups
    // below always have an object.
    val resolutionSettings = settings ?: CompDBExecutionSettings.default()
    val cppModuleNode = generateCPPModule(id, compilationDatabaseFile, resolutionSettings, listener)
    if (cppModuleNode != null) moduleNode.addChild(cppModuleNode) else return null

    return projectNode
  }

  private fun generateCPPModule(id: ExternalSystemTaskId,
                                database: VirtualFile,
                                settings: CompDBExecutionSettings,
                                listener: ExternalSystemTaskNotificationListener): DataNode<ExternalModule>? {
    // Creates the toolchain environment under a read lock; each reported environment problem
    // becomes an ERROR build issue, but only a null environment stops the resolve.
    var environmentRef: CPPEnvironment? = null
    runReadAction {
      val environmentProblems = EnvironmentProblems()
      // settings.toolchainName picks the toolchain; the other arguments are passed as nulls and
      // false.
      environmentRef = CPPToolchains.createCPPEnvironment(null, null, settings.toolchainName, environmentProblems, false, null)
      environmentProblems.problems.forEach {
        listener.onStatusChange(ExternalSystemBuildEvent(id, BuildIssueEventImpl(id, EnvironmentIssue(it),
                                                                                 MessageEvent.Kind.ERROR)))
      }
    }
    checkCancelled(id)

    // Reached only after problems have been reported, so the user sees why the environment is
    // missing before this bare exception.
    val environment = environmentRef ?: throw ExternalSystemException()

    LOG.debug("Resolving CompDB project in environment: $environment")

    // The parent id may be absent, in which case the parse event is published without a parent.
    val modelStartEvent = reportModelStartEvent(id, listener, settings.getUserData(PARENT_EVENT_ID_KEY))
    // Reuses the task's disposable so parsing stops when the task is cancelled; the fallback
    // disposable is newly created and not registered with the service.
    val cancellationDisposable = ExternalTaskDisposableCancellationService.getInstance().findDisposable(id)
                                 ?: Disposer.newDisposable(id.toString())
    // Synchronous, non-recursive refresh of just the database file, so the parser reads the
    // current content rather than a stale VFS snapshot.
    VfsUtil.markDirtyAndRefresh(false, false, false, database)

    // In unit test mode the macro-aware parser is used, which also receives the settings' data
    // context.
    val modelResults = if (ApplicationManager.getApplication().isUnitTestMode)
      CompDBModel.createFromJsonWithMacros(database, environment, settings.dataContext, cancellationDisposable)
    else CompDBModel.createFromJson(database, environment, cancellationDisposable)

    checkCancelled(id)

    // Throws when no successful model exists, so everything after this line works with a parsed
    // model.
    val model = reportModelResults(id, modelStartEvent, listener, settings.getUserData(PARENT_EVENT_ID_KEY), modelResults)
    val node = doGenerateCPPModule(id, model, environment, settings, listener)
    checkCancelled(id)
    // The toolchain hash is recorded next to the configurations, after conversion has succeeded.
    node.addChild(createStateData(environment))
    listener.onTaskOutput(id, CompDBBundle.message("project.resolver.general.success.message") + "\n", true)

    return node
  }

  private fun doGenerateCPPModule(resolveTaskId: ExternalSystemTaskId,
                                  model: CompDBModel,
                                  environment: CPPEnvironment,
                                  settings: CompDBExecutionSettings,
                                  listener: ExternalSystemTaskNotificationListener): DataNode<ExternalModule> {
    // The import event is opened before conversion and closed after the unresolved-compiler
    // events, which are published as its children.
    val importEventData = reportImportStart(resolveTaskId, listener, settings.getUserData(PARENT_EVENT_ID_KEY))
    // A set, so a compiler missing for many commands is reported once.
    val unresolvedCompilers = THashSet<File>()

    checkCancelled(resolveTaskId)

    // Warn about files with several commands and keep only the first command for each file
    val filteredCommands = model.commandObjects.groupingBy { it.file }.also {
      // Counting the groups finds duplicates; if a.cpp appears three times, one warning is printed
      // and, since aggregate keeps the element seen with first true, the first of the three
      // commands is used; files keep the order in which they first appear.
      it.eachCount().filter { (_, count) -> count > 1 }.forEach { (file, _) ->
        val msg = CompDBBundle.message("project.resolver.several.commands.for.file.warning", file.toString())
        listener.onTaskOutput(resolveTaskId, "$msg\n", true)
        LOG.debug(msg)
      }
    }.aggregate { _, accumulator: CompDBModelCommandObject?, element, first ->
      if (first) element else accumulator
    }.values.filterNotNull()

    // Fills unresolvedCompilers as a side effect while building the configuration set.
    val configurations = convertCommandsToConfigs(filteredCommands, resolveTaskId, environment, unresolvedCompilers)
    val node = DataNode(ExternalModule.OC_MODULE_KEY, ExternalModuleImpl(configurations), null)

    reportUnresolvedCompilers(resolveTaskId, unresolvedCompilers, listener, importEventData.id)
    reportImportFinish(resolveTaskId, importEventData, listener, settings.getUserData(PARENT_EVENT_ID_KEY))
    return node
  }

  private fun convertCommandsToConfigs(filteredCommands: List<CompDBModelCommandObject>,
                                       resolveTaskId: ExternalSystemTaskId,
                                       environment: CPPEnvironment,
                                       unresolvedCompilers: MutableSet<File>): Set<ExternalResolveConfiguration> {
    val cancellationDisposable = ExternalTaskDisposableCancellationService.getInstance().findDisposable(resolveTaskId)
                                 ?: Disposer.newDisposable(resolveTaskId.toString())
    // Work for the converter runs on the calling thread and expires with the task's disposable, so
    // cancelling the task ends pending conversion steps.
    val executor = ExpirableExecutor.on(ConcurrencyUtil.newSameThreadExecutorService()).expireWith(cancellationDisposable)
    val context = coroutineDispatchingContext(executor)

    // SupervisorJob keeps a failing child coroutine from cancelling its siblings inside the
    // converter's scope.
    val converter = CPPCompilationCommandConverter(environment, context + SupervisorJob())
    // Insertion-ordered set: configurations follow command order, and equal configurations
    // collapse to one.
    val configurations = LinkedHashSet<ExternalResolveConfiguration>()
    // Blocks until every command has been converted, one after another.
    runBlocking {
      filteredCommands.forEach {
        try {
          configurations.add(converter.convert(it.toCPPCommandObject()))
        }
        catch (ex: CPPCompilationCommandConverter.UnresolvedCompilerException) {
          unresolvedCompilers.add(ex.compilerExecutable)
        }
        catch (ex: CancellationException) {
          // Coroutine cancellation, for example after the disposable expired, is mapped to the
          // platform's cancellation type, which the entry points turn into
          // ExternalSystemException.
          throw ProcessCanceledException(ex)
        }
      }
    }
    return configurations
  }

  private fun reportModelStartEvent(resolveTaskId: ExternalSystemTaskId,
                                    listener: ExternalSystemTaskNotificationListener,
                                    parentId: String?): EventData {
    // A random suffix makes the id unique per resolve; per-result events use it as their parent.
    val id = "parse:${UUID.randomUUID()}"
    val descriptor = TaskOperationDescriptorImpl(CompDBBundle.message("parse.task.display.name"), System.currentTimeMillis(), "config-parse")
    val startEvent = ExternalSystemStartEventImpl(id, parentId, descriptor)
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, startEvent))
    return EventData(id, descriptor, startEvent)
  }

  /**
   * Closes the parse event and picks the model. With results [Failure, Success(m1), Success(m2)]
   * the failure and m1 are reported, m2 is ignored, and m1 is returned with a success result.
   */
  private fun reportModelResults(resolveTaskId: ExternalSystemTaskId,
                                 startEventData: EventData,
                                 listener: ExternalSystemTaskNotificationListener,
                                 parentId: String?,
                                 modelResults: List<CompDBModelResult>): CompDBModel {
    var parseEventResult: OperationResult? = null
    // An empty list first gets the unexpected-error result, but since no model exists it is
    // overwritten below by the general error message.
    if (modelResults.isEmpty()) {
      val msg = CompDBBundle.message("model.unexpected.error.message")
      parseEventResult = FailureResultImpl(startEventData.startEvent.eventTime, startEventData.startEvent.eventTime,
                                           listOf(FailureImpl(msg, msg, emptyList())))
    }

    val model = (modelResults.filterIsInstance<Success>().firstOrNull())?.model
    // Logging goes first; then every failure and only the first success are published as children
    // of the parse event.
    logModelResults(modelResults, resolveTaskId, listener)
    (modelResults.filterIsInstance<Failure>() + modelResults.filterIsInstance<Success>().firstOrNull()).filterNotNull().forEach {
      reportSingleModelResult(resolveTaskId, listener, it, startEventData.id)
    }

    if (model == null) {
      val msg = CompDBBundle.message("project.resolver.general.error.message")
      parseEventResult = FailureResultImpl(startEventData.startEvent.eventTime, startEventData.startEvent.eventTime,
                                           listOf(FailureImpl(msg, msg, emptyList())))
    }

    // Start and end times are both the start time, so the parse event shows no duration.
    val parseFinishEvent =
      ExternalSystemFinishEventImpl(startEventData.id, parentId, startEventData.descriptor,
                                    parseEventResult ?: SuccessResultImpl(startEventData.startEvent.eventTime, startEventData.startEvent.eventTime, true))
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, parseFinishEvent))
    // The finish event is sent before throwing, so the build view never leaves the parse node
    // open.
    if (parseEventResult is FailureResult) {
      throw IllegalStateException(parseEventResult.failures.firstOrNull()!!.message)
    }
    // Reached only when a model was found, because a missing model set a failure result above.
    return model!!
  }

  private fun reportSingleModelResult(resolveTaskId: ExternalSystemTaskId,
                                      listener: ExternalSystemTaskNotificationListener,
                                      modelResult: CompDBModelResult, parseEventId: String) {
    // The pair is published start first, then finish, both under the parse event id.
    val (startEvent, finishEvent) = modelResult.toEvents(parseEventId)
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, startEvent))
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, finishEvent))
  }

  private fun reportImportStart(resolveTaskId: ExternalSystemTaskId,
                                listener: ExternalSystemTaskNotificationListener,
                                parentId: String?): EventData {
    // Same scheme as the parse event, with an "import:" prefix.
    val importEventId = "import:${UUID.randomUUID()}"
    val importEventDescriptor = TaskOperationDescriptorImpl(CompDBBundle.message("import.task.display.name"), System.currentTimeMillis(),
                                                            "import-model")
    val importEventStartEvent = ExternalSystemStartEventImpl(importEventId, parentId, importEventDescriptor)
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, importEventStartEvent))
    return EventData(importEventId, importEventDescriptor, importEventStartEvent)
  }

  private fun reportImportFinish(resolveTaskId: ExternalSystemTaskId,
                                 startEventData: EventData,
                                 listener: ExternalSystemTaskNotificationListener,
                                 parentId: String?) {
    // Unlike the parse event, this one spans from the import start until now, and it always
    // reports success even when compilers went unresolved.
    val importEventResult = SuccessResultImpl(startEventData.startEvent.eventTime, System.currentTimeMillis(), true)
    val importEventFinishEvent =
      ExternalSystemFinishEventImpl(startEventData.id, parentId, startEventData.descriptor, importEventResult)
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, importEventFinishEvent))
  }

  private fun reportUnresolvedCompilers(resolveTaskId: ExternalSystemTaskId,
                                        unresolvedCompilers: Set<File>,
                                        listener: ExternalSystemTaskNotificationListener,
                                        parentEventId: String?) {
    if (unresolvedCompilers.isEmpty()) return
    unresolvedCompilers.forEach { compiler ->
      val message = CompDBBundle.message("project.resolver.cannot.resolve.compiler.error", compiler)
      listener.onTaskOutput(resolveTaskId, message + "\n", false)
      LOG.debug(message)

      val id = "unresolved-compiler:${UUID.randomUUID()}"
      val descriptor = TaskOperationDescriptorImpl(message, System.currentTimeMillis(), "unresolved-compiler")
      val startEvent = ExternalSystemStartEventImpl(id, parentEventId, descriptor)
      val result = FailureResultImpl(startEvent.eventTime, startEvent.eventTime, listOf(FailureImpl(message, message, emptyList())))
      val finishEvent = ExternalSystemFinishEventImpl(id, parentEventId, descriptor, result)
      listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, startEvent))
      listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, finishEvent))
    }
  }

  companion object {
    /**
     * Set by callers in the settings' user data to nest the parse and import events under an event
     * of their own.
     */
    val PARENT_EVENT_ID_KEY = Key.create<String>("COMPDB_PARENT_EVENT_ID")

    /**
     * Wraps the environment's toolchain hash in a state node keyed for CompDB, built the same way
     * for every resolved module.
     */
    fun createStateData(environment: CPPEnvironment): DataNode<CompDBStateData> {
      val data = CompDBStateData(environment.calcToolchainHash())
      return DataNode(CompDBStateData.COMPDB_STATE_DATA_KEY, data, null)
    }

    /**
     * Failure messages are always sent to the task's error output; the full model is dumped only
     * when debug logging is enabled, which avoids walking every command otherwise.
     */
    private fun logModelResults(results: List<CompDBModelResult>, id: ExternalSystemTaskId,
                                listener: ExternalSystemTaskNotificationListener) {
      val failures = results.filterIsInstance<Failure>()
      LOG.debug("CompDB model parsing finished with ${failures.size} failures!")
      failures.forEach {
        listener.onTaskOutput(id, it.message + "\n", false)
        LOG.debug("Failure: $it")
      }

      if (LOG.isDebugEnabled) {
        val model = results.filterIsInstance<Success>().firstOrNull()?.model
        if (model != null) {
          LOG.debug("Parsed model: ")
          model.commandObjects.forEach { LOG.debug(it.toString()) }
        }
      }
    }
  }
}
