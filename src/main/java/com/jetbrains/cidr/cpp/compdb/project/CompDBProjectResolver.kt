/*
 * Turns a directory, or a file inside it, that holds `compile_commands.json` into an
 * external-system project tree: a project node, one module, and a C/C++ module node with one
 * resolve configuration per source file. `resolveProjectInfo` registers the task for cancellation
 * and delegates to `doResolveProjectInfo`, which locates the database and builds the project and
 * module nodes. `generateCPPModule` creates the toolchain environment, parses the database and
 * reports the parse outcome, then `doGenerateCPPModule` converts command objects into
 * configurations. Progress reaches the listener as nested start/finish events: a parse event with
 * child events per model result, and an import event with child events per unresolved compiler.
 * `ProgressManager.checkCanceled()` calls between steps let a cancelled task stop early.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.execution.ExecutionException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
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
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.compdb.CompDBBundle
import com.jetbrains.cidr.cpp.compdb.CompDBLog.LOG
import com.jetbrains.cidr.cpp.compdb.ID
import com.jetbrains.cidr.cpp.compdb.model.CompDBModel
import com.jetbrains.cidr.cpp.compdb.model.CompDBModelCommandObject
import com.jetbrains.cidr.cpp.compdb.model.CompDBModelResult
import com.jetbrains.cidr.cpp.compdb.model.Failure
import com.jetbrains.cidr.cpp.compdb.model.Success
import com.jetbrains.cidr.cpp.compdb.model.convert
import com.jetbrains.cidr.cpp.compdb.settings.CompDBExecutionSettings
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.model.impl.ExternalFileConfigurationImpl
import com.jetbrains.cidr.external.system.model.impl.ExternalLanguageConfigurationImpl
import com.jetbrains.cidr.external.system.model.impl.ExternalModuleImpl
import com.jetbrains.cidr.external.system.model.impl.ExternalResolveConfigurationImpl
import com.jetbrains.cidr.external.system.service.ExternalTaskIndicatorCancellationService
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import gnu.trove.THashSet
import java.io.File
import java.util.LinkedHashSet
import java.util.UUID

@Suppress("UnstableApiUsage")
class CompDBProjectResolver : ExternalSystemProjectResolver<CompDBExecutionSettings> {
  /**
   * Registers the current progress indicator under the task id before any work, so `cancelTask`
   * can find it; the registration is removed in `finally` whatever the outcome.
   */
  override fun resolveProjectInfo(
    id: ExternalSystemTaskId,
    projectPath: String,
    isPreviewMode: Boolean,
    settings: CompDBExecutionSettings?,
    listener: ExternalSystemTaskNotificationListener,
  ): DataNode<ProjectData>? {
    try {
      val indicator = ProgressManager.getInstance().progressIndicator
      // If no indicator is present, the assertion only logs, and the `!!` below then throws a
      // NullPointerException.
      LOG.assertTrue(indicator != null)

      ExternalTaskIndicatorCancellationService.getInstance().start(id, indicator!!)

      return doResolveProjectInfo(id, projectPath, settings, listener)
    }
    catch (_: ProcessCanceledException) {
      // Cancellation surfaces as an ExternalSystemException with a localized message. Other
      // exceptions, including the IllegalStateException from `reportModelResults`, pass through
      // unchanged.
      throw ExternalSystemException(CompDBBundle.message("project.resolver.cancelled.message"))
    }
    finally {
      ExternalTaskIndicatorCancellationService.getInstance().finish(id)
    }
  }

  private fun doResolveProjectInfo(
    id: ExternalSystemTaskId,
    projectPath: String,
    settings: CompDBExecutionSettings?,
    listener: ExternalSystemTaskNotificationListener,
  ): DataNode<ProjectData>? {
    val projectPathIO = File(projectPath)
    // `projectPath` may name the directory itself or a file in it, e.g.
    // `/w/app/compile_commands.json` resolves to `/w/app`. A relative single-name path that is not
    // a directory has no parent and is rejected below.
    val projectDirIO = if (projectPathIO.isDirectory) projectPathIO else projectPathIO.parentFile
    if (projectDirIO == null) {
      throw IllegalArgumentException(CompDBBundle.message("project.path.invalid.message", projectPath))
    }

    var database: VirtualFile? = null
    try {
      // The VFS lookup runs inside a read action. The Computable's return value is ignored, so the
      // file comes out through the captured `database` variable. IllegalArgumentException thrown
      // here is not an ExecutionException, so it escapes this method unwrapped.
      ApplicationManager.getApplication().runReadAction(Computable {
        val projectDir = VfsUtil.findFileByIoFile(projectDirIO, true)
                         ?: throw IllegalArgumentException(CompDBBundle.message("project.path.invalid.message", projectDirIO.path))
        database = VfsUtil.findRelativeFile(projectDir, "compile_commands.json")
        if (database == null) {
          throw IllegalArgumentException(CompDBBundle.message("compilation.database.file.not.found.message", projectDirIO.path))
        }
        ProgressManager.checkCanceled()
      })
    }
    catch (ex: ExecutionException) {
      throw ExternalSystemException(ex)
    }

    // The lambda throws whenever the file is missing, so this is non-null in practice. The elvis
    // is needed because a captured `var` is not smart-cast.
    val fileDatabase = database ?: throw ExternalSystemException()

    val projectName = projectDirIO.name
    // The module file location is `.idea` under the project directory. ProjectData uses that
    // directory for both its linked and IDE paths.
    val modulePath = File(projectDirIO.path, ".idea")
    val projectData = ProjectData(ID, projectName, projectDirIO.path, projectDirIO.path)
    val projectNode = DataNode(ProjectKeys.PROJECT, projectData, null)
    val defaultModuleType = ModuleTypeManager.getInstance().defaultModuleType
    // Make a module
    val moduleNode = projectNode.createChild(
      ProjectKeys.MODULE,
      ModuleData(projectName, ID, defaultModuleType.id, projectName, modulePath.path, projectPath),
    )

    ProgressManager.checkCanceled()

    LOG.debug("Resolving CompDB $projectName project")

    // Null settings fall back to defaults, so the toolchain name and model context below are
    // always available.
    val usedSettings = settings ?: CompDBExecutionSettings.default()
    val cppModuleNode = generateCPPModule(id, fileDatabase, usedSettings, listener)
    // The project node is returned only when a C++ module node was produced; otherwise the whole
    // resolve yields null.
    if (cppModuleNode != null) {
      moduleNode.addChild(cppModuleNode)

      return projectNode
    }

    return null
  }

  private fun generateCPPModule(
    id: ExternalSystemTaskId,
    database: VirtualFile,
    settings: CompDBExecutionSettings,
    listener: ExternalSystemTaskNotificationListener,
  ): DataNode<ExternalModule>? {
    // The environment is built in a read action. Toolchain problems gathered in
    // EnvironmentProblems are rethrown as an ExecutionException, which is wrapped into an
    // ExternalSystemException.
    var cppEnvironment: CPPEnvironment? = null
    try {
      ApplicationManager.getApplication().runReadAction(Computable {
        val environmentProblems = EnvironmentProblems()
        cppEnvironment = CPPToolchains.createCPPEnvironment(
          null, null, settings.toolchainName, environmentProblems, false, null)
        environmentProblems.throwAsExecutionException()
      })
    }
    catch (ex: ExecutionException) {
      throw ExternalSystemException(ex)
    }

    ProgressManager.checkCanceled()

    val environment = cppEnvironment ?: throw ExternalSystemException()

    LOG.debug("Resolving CompDB project in environment: $environment")

    // The parse start event is sent before the refresh and parse, so its timestamp marks the start
    // of parsing.
    val startEventData = reportModelStartEvent(id, listener)

    // Synchronous, non-recursive refresh of the single database file, so the parser sees its
    // current on-disk content rather than a stale VFS snapshot.
    VfsUtil.markDirtyAndRefresh(false, false, false, database)

    // Unit-test mode parses with macros taken from `settings.modelContext`; normal runs parse the
    // JSON with only the environment.
    val modelResults = if (ApplicationManager.getApplication().isUnitTestMode)
      CompDBModel.createFromJsonWithMacros(database, environment, settings.modelContext)
    else
      CompDBModel.createFromJson(database, environment)

    ProgressManager.checkCanceled()

    // `reportModelResults` throws when no model was parsed, so everything below runs only with a
    // successful model.
    val model = reportModelResults(id, startEventData, listener, modelResults)

    // The module node gets a state child holding the toolchain hash of the environment used for
    // this resolve.
    var externalModule = doGenerateCPPModule(id, model, environment, settings, listener)
    val stateDataNode = createStateData(environment)
    externalModule.addChild(stateDataNode)

    // The success line is written as standard output (`true`); failure lines elsewhere use
    // `false`.
    listener.onTaskOutput(id, CompDBBundle.message("project.resolver.general.success.message") + "\n", true)

    return externalModule
  }

  @Suppress("UnstableApiUsage")
  private fun doGenerateCPPModule(
    resolveTaskId: ExternalSystemTaskId,
    model: CompDBModel,
    environment: CPPEnvironment?,
    settings: CompDBExecutionSettings,
    listener: ExternalSystemTaskNotificationListener,
  ): DataNode<ExternalModule> {
    val importEventData = reportImportStart(resolveTaskId, listener)

    // A set, so a compiler executable shared by many files is reported once.
    val unresolvedCompilers = THashSet<File>()

    ProgressManager.checkCanceled()
    // Counts commands per source file and warns once for each file listed more than once, e.g. two
    // entries for `a.cpp` give count 2 and one warning.
    val several = model.commandObjects.groupingBy { it.file }.eachCount().filter { it.value > 1 }
    several.forEach {
      val message = CompDBBundle.message("project.resolver.several.commands.for.file.warning", it.key.toString())
      listener.onTaskOutput(resolveTaskId, message + "\n", true)
      LOG.debug(message)
    }
    val destination: MutableMap<File, CompDBModelCommandObject?> = LinkedHashMap()
    // Keeps only the first command for each file, in first-seen order. For example, [a#1, b, a#2]
    // becomes {a: a#1, b: b}, so later duplicates are dropped silently after the warning above.
    model.commandObjects.groupingBy { it.file }.aggregateTo(destination) { _, accumulator, element, first ->
      if (first) element else accumulator
    }

    val commandObjects = destination.values.filterNotNull()

    val externalResolveConfigurations = LinkedHashSet<ExternalResolveConfiguration>()
    for (commandObject in commandObjects) {
      ProgressManager.checkCanceled()

      val compilerKind = OCCompilerBase.resolveCompiler(commandObject.compilerExecutable)
      // A file whose compiler cannot be identified gets no configuration at all; its compiler is
      // reported after the loop.
      if (compilerKind === OCCompilerKind.UNKNOWN) {
        unresolvedCompilers.add(commandObject.compilerExecutable)
        continue
      }

      val switches = CidrSwitchBuilder().addAllRaw(commandObject.arguments).build()
      val filteredSwitches = if (environment != null) {
        val compilerInstance = OCCompilerBase.getCompilerInstance(compilerKind,
                                                                  commandObject.compilerExecutable,
                                                                  commandObject.directory,
                                                                  environment,
                                                                  TempFilesPool.INSTANCE)

        // Collects every spelling of the source file path so the compiler instance can strip it
        // from the options. For each supported separator it adds the original path string, the
        // environment-converted absolute path, and the path relative to the working directory.
        // E.g. directory `/w` and file `/w/src/a.cpp` with `/` add `/w/src/a.cpp` and `src/a.cpp`.
        val redundantPaths = THashSet<String>()
        ProgressManager.checkCanceled()
        val destinationFilePath = environment.toEnvPath(commandObject.file.path)
        val workingDirPath = environment.toEnvPath(commandObject.directory.path)
        for (separator in environment.supportedFileSeparators.chars()) {
          redundantPaths.add(FileUtilRt.toSystemDependentName(commandObject.originalFilePath, separator))
          val fileName = FileUtilRt.toSystemDependentName(destinationFilePath, separator)
          val workingDir = FileUtilRt.toSystemDependentName(workingDirPath, separator)
          // `getRelativePath` returns null when no relative form exists, which is why that form is
          // added only conditionally.
          val relativePath = FileUtilRt.getRelativePath(workingDir, fileName, separator)
          redundantPaths.add(fileName)
          if (relativePath != null) {
            redundantPaths.add(relativePath)
          }
        }

        ProgressManager.checkCanceled()
        (compilerInstance as OCCompilerBase).filterOptions(switches, redundantPaths).getList(CidrCompilerSwitches.Format.RAW)
      }
      else {
        switches.getList(CidrCompilerSwitches.Format.RAW)
      }

      LOG.debug("Filtered options for file '${commandObject.file}': ${filteredSwitches.joinToString()}")

      // The language is chosen in order: what the compiler and switches imply, then the file name,
      // then CPP. A file for which neither yields a kind is treated as C++.
      val languageKind = OCCompilerBase.resolveLanguage(compilerKind, filteredSwitches)
                         ?: OCFileTypeHelpers.getLanguageKind(commandObject.file.name)
                         ?: CLanguageKind.CPP

      LOG.debug("Language kind for file '${commandObject.file}': ${languageKind.displayName}")

      val externalLanguageConfiguration = ExternalLanguageConfigurationImpl(
        languageKind,
        compilerKind,
        commandObject.compilerExecutable,
        ArrayList(),
      )
      val externalFileConfiguration = ExternalFileConfigurationImpl(
        commandObject.file,
        languageKind,
        filteredSwitches.toMutableList(),
      )
      // One configuration per surviving file. Its id is the file path with forward slashes, its
      // name is the bare file name, and it carries the command's working directory and the
      // settings' toolchain name.
      externalResolveConfigurations.add(
        ExternalResolveConfigurationImpl(
          configurationId(commandObject),
          configurationName(commandObject),
          null,
          commandObject.directory,
          settings.toolchainName,
          mutableSetOf<ExternalLanguageConfiguration>(externalLanguageConfiguration),
          mutableSetOf<ExternalFileConfiguration>(externalFileConfiguration),
        )
      )
    }

    val moduleNode = DataNode(
      ExternalModule.OC_MODULE_KEY,
      ExternalModuleImpl(externalResolveConfigurations),
      null,
    )

    // Unresolved compilers become failed child events of the import event. They must be sent
    // before the import finish event that closes their parent.
    reportUnresolvedCompilers(resolveTaskId, unresolvedCompilers, listener, importEventData.id)

    // The import is reported as successful even when some compilers were unresolved; those files
    // are simply absent from the module.
    reportImportFinish(resolveTaskId, importEventData, listener)

    return moduleNode
  }

  /**
   * Cancels by looking up the indicator registered in `resolveProjectInfo`. This only works
   * between that method's `start` and `finish` calls.
   */
  override fun cancelTask(taskId: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
    return ExternalTaskIndicatorCancellationService.getInstance().cancel(taskId)
  }

  private fun reportModelStartEvent(
    resolveTaskId: ExternalSystemTaskId,
    listener: ExternalSystemTaskNotificationListener,
  ): EventData {
    // A random UUID keeps the event id unique across resolves; per-result child events reference
    // it as their parent.
    val parseEventId = "parse:${UUID.randomUUID()}"
    val parseTaskDescriptor = TaskOperationDescriptorImpl(
      CompDBBundle.message("parse.task.display.name"), System.currentTimeMillis(), "config-parse")
    val parseStartEvent = ExternalSystemStartEventImpl(parseEventId, null, parseTaskDescriptor)
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, parseStartEvent))

    return EventData(parseEventId, parseTaskDescriptor, parseStartEvent)
  }

  /**
   * Closes the parse event and returns the first successful model, or throws. An empty result
   * list, or one with no Success, yields a failure result. The missing-model message replaces the
   * empty-list message, because both conditions hold for an empty list. The finish event uses the
   * start time for both its start and end times.
   */
  private fun reportModelResults(
    resolveTaskId: ExternalSystemTaskId,
    startEventData: EventData,
    listener: ExternalSystemTaskNotificationListener,
    modelResults: List<CompDBModelResult>,
  ): CompDBModel {
    var parseEventResult: OperationResult? = null
    if (modelResults.isEmpty()) {
      val message = CompDBBundle.message("model.unexpected.error.message")
      val failure = FailureImpl(message, message, emptyList())
      parseEventResult = FailureResultImpl(
        startEventData.startEvent.eventTime, startEventData.startEvent.eventTime, listOf(failure))
    }

    val model = modelResults.firstOrNull { it is Success }?.let { (it as Success).model }

    logModelResults(modelResults, resolveTaskId, listener)
    (modelResults.filterIsInstance<Failure>() + listOfNotNull(modelResults.firstOrNull { it is Success }))
      .forEach { reportSingleModelResult(resolveTaskId, listener, it, startEventData.id) }

    if (model == null) {
      val message = CompDBBundle.message("project.resolver.general.error.message")
      val failure = FailureImpl(message, message, emptyList())
      parseEventResult = FailureResultImpl(
        startEventData.startEvent.eventTime, startEventData.startEvent.eventTime, listOf(failure))
    }

    val parseFinishEvent = ExternalSystemFinishEventImpl(
      startEventData.id,
      null,
      startEventData.descriptor,
      parseEventResult ?: SuccessResultImpl(startEventData.startEvent.eventTime, startEventData.startEvent.eventTime, true),
    )
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, parseFinishEvent))

    // `error` throws IllegalStateException with the first failure's message, after the listener
    // has already received the failed finish event.
    if (parseEventResult is FailureResult) {
      val failure = parseEventResult.failures.first()
      error(failure.message)
    }

    // Reached only when `model` is non-null, since a null model always sets a FailureResult above.
    return model!!
  }

  private fun reportSingleModelResult(
    resolveTaskId: ExternalSystemTaskId,
    listener: ExternalSystemTaskNotificationListener,
    modelResult: CompDBModelResult,
    parseEventId: String,
  ) {
    // `convert` produces the start/finish pair for one result, parented to the parse event id, and
    // both are sent back to back.
    val (startEvent, finishEvent) = convert(modelResult, parseEventId)
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, startEvent))
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, finishEvent))
  }

  private fun reportImportStart(
    resolveTaskId: ExternalSystemTaskId,
    listener: ExternalSystemTaskNotificationListener,
  ): EventData {
    val importEventId = "import:${UUID.randomUUID()}"
    val importTaskDescriptor = TaskOperationDescriptorImpl(
      CompDBBundle.message("import.task.display.name"), System.currentTimeMillis(), "import-model")
    val importStartEvent = ExternalSystemStartEventImpl(importEventId, null, importTaskDescriptor)
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, importStartEvent))

    return EventData(importEventId, importTaskDescriptor, importStartEvent)
  }

  private fun reportImportFinish(
    resolveTaskId: ExternalSystemTaskId,
    startEventData: EventData,
    listener: ExternalSystemTaskNotificationListener,
  ) {
    val importFinishEvent = ExternalSystemFinishEventImpl(
      startEventData.id,
      null,
      startEventData.descriptor,
      SuccessResultImpl(startEventData.startEvent.eventTime, System.currentTimeMillis(), true),
    )
    listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, importFinishEvent))
  }

  private fun reportUnresolvedCompilers(
    resolveTaskId: ExternalSystemTaskId,
    unresolvedCompilers: Set<File>,
    listener: ExternalSystemTaskNotificationListener,
    parentEventId: String,
  ) {
    if (unresolvedCompilers.isEmpty()) {
      return
    }

    // Each unresolved compiler yields an error-output line, a debug log entry, and a failed child
    // event of the import event with equal start and end times.
    for (compiler in unresolvedCompilers) {
      val message = CompDBBundle.message("project.resolver.cannot.resolve.compiler.error", compiler)
      listener.onTaskOutput(resolveTaskId, "$message\n", false)
      LOG.debug(message)

      val unresolvedCompilerEventId = "unresolved-compiler:${UUID.randomUUID()}"
      val unresolvedCompilerTaskDescriptor = TaskOperationDescriptorImpl(
        message, System.currentTimeMillis(), "unresolved-compiler")
      val unresolvedCompilerEventStartEvent = ExternalSystemStartEventImpl(unresolvedCompilerEventId,
                                                                           parentEventId,
                                                                           unresolvedCompilerTaskDescriptor)
      val unresolvedCompilerEventResult = FailureResultImpl(
        unresolvedCompilerEventStartEvent.eventTime,
        unresolvedCompilerEventStartEvent.eventTime,
        listOf(FailureImpl(message, message, emptyList())),
      )
      val unresolvedCompilerEventFinishEvent = ExternalSystemFinishEventImpl(
        unresolvedCompilerEventId,
        parentEventId,
        unresolvedCompilerTaskDescriptor,
        unresolvedCompilerEventResult,
      )

      listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, unresolvedCompilerEventStartEvent))
      listener.onStatusChange(ExternalSystemTaskExecutionEvent(resolveTaskId, unresolvedCompilerEventFinishEvent))
    }
  }

  companion object {
    /**
     * Wraps the environment's toolchain hash in a state node; the hash is null when no environment
     * is given.
     */
    fun createStateData(environment: CPPEnvironment?): DataNode<CompDBStateData> {
      ProgressManager.checkCanceled()
      val stateData = CompDBStateData(environment?.calcToolchainHash())

      return DataNode(CompDBStateData.COMPDB_STATE_DATA_KEY, stateData, null)
    }

    /**
     * E.g. `C:\w\a.cpp` becomes `C:/w/a.cpp`, so the id does not depend on the host separator.
     */
    private fun configurationId(commandObject: CompDBModelCommandObject) = FileUtil.toSystemIndependentName(commandObject.file.path)
    private fun configurationName(commandObject: CompDBModelCommandObject) = commandObject.file.name

    /**
     * Every failure message goes to error output. The full list of parsed command objects is
     * logged only when debug is enabled, because it walks every command.
     */
    private fun logModelResults(
      results: List<CompDBModelResult>,
      id: ExternalSystemTaskId,
      listener: ExternalSystemTaskNotificationListener,
    ) {
      val failures = results.filterIsInstance<Failure>()
      LOG.debug("CompDB model parsing finished with ${failures.size} failures!")
      failures.forEach {
        listener.onTaskOutput(id, "${it.message}\n", false)
        LOG.debug("Failure: $it")
      }

      if (LOG.isDebugEnabled) {
        results.firstOrNull { it is Success }?.let { (it as Success).model }?.let { model ->
          LOG.debug("Parsed model: ")
          model.commandObjects.forEach { LOG.debug(it.toString()) }
        }
      }
    }
  }
}
