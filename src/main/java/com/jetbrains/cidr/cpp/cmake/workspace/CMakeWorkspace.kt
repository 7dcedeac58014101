package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.execution.RunManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeProjectFlavorService
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.CMakeSettingsListener
import com.intellij.openapi.progress.runBlockingCancellable
import com.jetbrains.cidr.cpp.cmake.model.CMakeModel
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.presets.LoadPresetsBackgroundTask
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import java.util.function.Supplier
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer.RootsInfo
import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.intellij.util.containers.MultiMap
import java.io.File
import java.nio.file.Path

/**
 * The workspace of a project built with CMake: the directory of its top CMakeLists.txt, linked with
 * the project, is the content root of the project's files.
 */
@Service(Service.Level.PROJECT)
class CMakeWorkspace(project: Project, projectScope: CoroutineScope) : CidrWorkspace(project), Disposable {
  override fun collectRootsInfo(contentRoot: File?): RootsInfo {
    val result = RootsInfo()
    // An explicit content root wins; otherwise the linked project directory is the root.
    val root = contentRoot ?: projectPathOrNull?.toFile()
    if (root != null) {
      result.contentRoots.add(root)
    }
    return result
  }

  /** The enabled profiles with their environments, as of the last reload. */
  @Volatile
  var profileInfos: List<CMakeProfileInfo> = emptyList()
    private set

  /** The environments of the loaded profiles that have one. */
  val environment: List<CPPEnvironment>
    get() = profileInfos.mapNotNull { it.environment }

  /** Runs the reload tasks once the workspace is linked, skipping those that find nothing changed. */
  val watcher: CMakeWorkspaceWatcher = CMakeWorkspaceWatcher(this)
  /** The model configuration the resolve configuration stands for: the one of the target and profile it was added for, named as it is displayed. */
  fun getCMakeConfigurationFor(configuration: com.jetbrains.cidr.lang.workspace.OCResolveConfiguration?): com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration? {
    if (configuration == null) return null
    return modelTargets.asSequence().flatMap { target -> target.getBuildConfigurations().asSequence().filter { "${target.name}-${it.profileName}" == configuration.uniqueId } }.firstOrNull { it.name == configuration.displayName }
  }

  /** The loaded profile the configuration was generated for. */
  fun getProfileInfoFor(configuration: com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration): CMakeProfileInfo? =
    profileInfos.firstOrNull { it.profile.name == configuration.profileName }

  /**
   * Runs a reload task: one that clears the cache deletes the generated files first; otherwise the
   * watcher reloads when the task needs it; the task's callback runs once the profiles are loaded.
   */
  fun scheduleReload(task: CMakeWorkspaceReloadTask) {
    if (task.isClearCache) scheduleClearGeneratedFilesAndReload()
    else watcher.scheduleReload(task) { scheduleReload(it.reloadFlag == CMakeWorkspaceReloadTask.ReloadFlag.FORCE_RELOAD) }
    task.callback?.run()
  }

  /**
   * Reloads the profiles of the CMake settings (always, whatever [force] says: there is no pending
   * reload to skip) and generates the CMake model of those with an environment with the generator of the project's
   * flavor: CMake runs in each one's generation directory and the model is read from its reply; then
   * the registered workspace listeners hear that the reload finished, and the workspace topic hears it start and finish.
   */
  fun scheduleReload(force: Boolean) {
    val publisher = project.messageBus.syncPublisher(CMakeWorkspaceListener.TOPIC)
    publisher.reloadingStarted()
    generateProfiles()
    // the active execution target is one of the loaded profiles before the listeners hear of the reload (a renamed profile's)
    com.intellij.execution.ExecutionTargetManager.update(project)
    publisher.reloadingFinished(false)
  }

  private fun generateProfiles() {
    profileInfos = CMakeProfileInfo.collect(project, CMakeSettings.getInstance(project).profiles.filter { it.enabled }, false, this)
    val projectDir = projectPathOrNull?.toFile() ?: return
    val parameters = profileInfos.filter { it.environment != null }.mapIndexed { id, info ->
      CMakeGenerator.Parameters(id, info.profile.name, info.profile.buildType, info.generationDir,
                                CMakeSettings.getOptionsList(info.profile.generationOptions), true, emptyMap(),
                                ProfileCMakeListener(this, id, info), info.environment!!)
    }
    myOutputConsole?.removeTabsFrom(parameters.size)
    // a reload of no profile leaves no profile's model, targets or resolve configurations
    val generated = if (parameters.isEmpty()) null else CMakeProjectFlavorService.getInstance(project).flavor
      .createGenerator(project, projectDir, parameters, null, Charsets.UTF_8).generate(model, EmptyProgressIndicator())
    model = generated
    modelTargets = generated?.targets.orEmpty()
    updateResolveConfigurations(modelTargets)
    runBlockingCancellable { CMakeWorkspaceListenerSuspending.forEachSafe { it.reloadingFinished(project, false) } }
  }

  /** The CMake model the last reload generated (null before one ran). */
  @Volatile
  var model: CMakeModel? = null
    private set

  /** What the CMake model keeps of each generated profile, as the last generation made it (none before one ran). */
  @Volatile
  var modelConfigurationData: List<com.jetbrains.cidr.cpp.cmake.model.CMakeModelConfigurationData> = emptyList()

  /** The targets of the CMake model, as the last generation made them (none before one ran). */
  @Volatile
  var modelTargets: List<CMakeTarget> = emptyList()

  /** The scope of work tied to this workspace (listeners connected for its lifetime, loads), run in the application's pool; a child of the project's scope. */
  @JvmField
  val coroutineScope: CoroutineScope = projectScope.childScope("CMakeWorkspace", AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher())

  val settings: CMakeSettings
    get() = CMakeSettings.getInstance(project)

  /**
   * The build directory of each (profile name, generation dir) pair: a relative dir is taken from
   * the project directory; without one, "cmake-build-<profile name>" (lower case, whitespace as
   * dashes) in the project directory.
   */
  fun getEffectiveProfileGenerationDirs(profiles: List<Pair<String, File?>>): List<File> {
    val projectDir = projectPath.toFile()
    return profiles.map { profile ->
      val name = profile.first
      val dir = profile.second
      when {
        dir == null -> File(projectDir, "cmake-build-" + name.lowercase().replace("\\s".toRegex(), "-"))
        dir.isAbsolute -> dir
        else -> File(projectDir, dir.path)
      }
    }
  }

  companion object {
    private val LOG = logger<CMakeWorkspace>()

    @JvmStatic
    fun getInstance(project: Project): CMakeWorkspace = project.service<CMakeWorkspace>()

    suspend fun getInstanceAsync(project: Project): CMakeWorkspace = project.serviceAsync<CMakeWorkspace>()

    /** Creates the environment of a profile in place of the toolchains; null: the toolchains create it. */
    private var environmentFactory: ((Project, CMakeSettings.Profile, EnvironmentProblems, Boolean) -> CPPEnvironment?)? = null

    @JvmStatic
    fun getEnvironmentFactory(): ((Project, CMakeSettings.Profile, EnvironmentProblems, Boolean) -> CPPEnvironment?)? = environmentFactory

    @JvmStatic
    fun <T> runReadActionCanceling(project: Project, supplier: Supplier<T>): T =
      ApplicationManager.getApplication().runReadAction(Computable { supplier.get() })
  }

  /**
   * Deletes the generation directory of every enabled profile and loads the profiles again; the
   * workspace listeners hear each directory cleared and the reload start and finish.
   */
  fun scheduleClearGeneratedFilesAndReload() {
    val profiles = settings.profiles.filter { it.enabled }
    getEffectiveProfileGenerationDirs(profiles.map { Pair.create(it.name, it.generationDir) }).forEach {
      it.deleteRecursively()
      project.messageBus.syncPublisher(CMakeWorkspaceListener.TOPIC).generationDirCleared(it.toPath())
    }
    scheduleReload(true)
  }

  /** Cancels the reload in progress; [scheduleReload] runs to its end before returning, so no reload is left to cancel. */
  fun cancelActiveReload() {
  }

  /**
   * Unloads the CMake project: the workspace forgets its profiles, model and targets, the language side its resolve
   * configurations, the run manager its CMake application configurations, and the workspace is no longer initialized
   * (the workspace listeners hear it shut down).
   */
  fun unloadWorkspace() {
    cancelActiveReload()
    // the run configurations go first: none is left to list CTest's tests of a profile that is gone
    RunManager.getInstance(project).let { runManager ->
      runManager.allSettings.filter { it.configuration is CMakeAppRunConfiguration }.forEach(runManager::removeConfiguration)
    }
    profileInfos = emptyList()
    model = null
    modelConfigurationData = emptyList()
    modelTargets = emptyList()
    updateResolveConfigurations(emptyList())
    settingsConnection?.disconnect()
    unload(false)
    project.messageBus.syncPublisher(CidrWorkspaceListener.TOPIC).shutdown(this)
  }

  /** Disposing the workspace ends the work started in its scope. */
  override fun dispose() {
    coroutineScope.cancel()
  }

  /**
   * Links the CMake project whose top CMakeLists.txt lies in [projectDir], initializes the
   * workspace on it, loads its presets (or the default profile) and then the profiles of the CMake settings; the workspace
   * listeners then hear it initialized.
   */
  fun linkCMakeProject(projectDir: File) {
    linkWithProject(projectDir.toPath())
    if (load(false)) {
      runBlockingCancellable { initialize(true, ReloadFlag.FORCE_RELOAD) }
      CidrWorkspaceManager.getInstance(project).markLoaded(this)
      project.messageBus.syncPublisher(CidrWorkspaceListener.TOPIC).initialized(this)
    }
  }

  /** Makes [projectDir] the CMake project's directory (as [linkCMakeProject]). */
  fun selectProjectDir(projectDir: File) = linkCMakeProject(projectDir)

  /**
   * The CMake files the project's configuration is read from: each CMakeLists.txt and .cmake file in
   * the project directory tree.
   */
  val cMakeDependencyFiles: List<File>
    get() = projectPath.toFile().walkTopDown()
      .filter { it.isFile && (it.name == "CMakeLists.txt" || it.name.endsWith(".cmake")) }
      .toList()

  /** Reloads the profiles (as [scheduleReload] with force off). */
  fun scheduleReload() = scheduleReload(false)

  /** When on, the next profiles-changed event (from an assignment the presets loader makes) is not reacted to. */
  @Volatile
  var ignoreNextProfilesChanged: Boolean = false
    private set

  fun ignoreNextProfilesChangedEvent(ignore: Boolean) {
    ignoreNextProfilesChanged = ignore
  }

  /** Whether the workspace state was read from the project's files (none is stored here, so it starts off). */
  @Volatile
  var myStateWasLoaded: Boolean = false

  /** The CMake output of the profiles, shown in the CMake tool window once the workspace is initialized. */
  @Volatile
  var myOutputConsole: CMakeOutputConsole? = null
    private set

  /** Sets up the CMake output in the tool window: the console of the last load is kept when [keepConsole] is on. */
  fun initToolWindow(keepConsole: Boolean) {
    if (!keepConsole || myOutputConsole == null) myOutputConsole = CMakeOutputConsole(project)
  }

  /** Loads the profiles of the project's CMake presets (or the default profile) into the CMake settings. */
  fun updateStateWithPresetsData() {
    ProgressManager.getInstance().run(LoadPresetsBackgroundTask(project))
  }

  /**
   * Reloads the project when the profiles of the CMake settings change (except while the presets
   * loader asks to ignore the change it makes), until the workspace is unloaded, and starts watching the CMake files.
   */
  fun listenForChanges() {
    settingsConnection = project.messageBus.connect(this).apply { subscribe(CMakeSettingsListener.TOPIC, object : CMakeSettingsListener {
      override fun profilesChanged(old: List<CMakeSettings.Profile>, current: List<CMakeSettings.Profile>) {
        if (ignoreNextProfilesChanged) return
        if (!ApplicationManager.getApplication().isWriteActionInProgress) return scheduleReload(CMakeWorkspaceReloadTask.force())
        // inside a write action (the presets loader's) it is not waited for, as its end takes the write lock: a task runs it
        object : Task.Backgroundable(project, CLionCMakeBundle.message("cmake.action.reload", "CMake")) {
          override fun run(indicator: ProgressIndicator) = scheduleReload(CMakeWorkspaceReloadTask.force())
        }.queue()
      }
    }) }
    watcher.initialize()
  }

  /** The subscription [listenForChanges] made for the loaded workspace; [unloadWorkspace] ends it. */
  private var settingsConnection: com.intellij.util.messages.MessageBusConnection? = null

  /** The linked project directory (null while unlinked). */
  @JvmName("getLinkedProjectPathOrNull")
  fun getProjectPathOrNull(): Path? = projectPathOrNull

  /** The directory of the CMake project the model is loaded from: the linked one, else the project's own. */
  fun getModelProjectDir(): File = projectPathOrNull?.toFile() ?: File(project.basePath.orEmpty())

  /** Whether the project was never configured: no enabled profile's generation directory holds a CMake cache yet. */
  val isRequiresInitialConfiguration: Boolean
    get() = getEffectiveProfileGenerationDirs(settings.profiles.filter { it.enabled }.map { Pair.create(it.name, it.generationDir) })
      .none { File(it, "CMakeCache.txt").isFile }

  /** The loaded profile the language side falls back on for a resolve configuration that no target has: the first one. */
  @Suppress("UNUSED_PARAMETER")
  fun getProfileInfoForDefaultResolveConfiguration(configuration: com.jetbrains.cidr.lang.workspace.OCResolveConfiguration): CMakeProfileInfo? =
    profileInfos.firstOrNull()

  /**
   * Hands the model to the language side: a resolve configuration for each target and profile, named
   * after the profile, with each language's compiler and switches and each source file's own switches, and what
   * the compilers report for them (predefined macros, header search paths) in the profile's environment; off the UI
   * thread (an unload or a cleared cache's reload started there waits for it).
   */
  private fun updateResolveConfigurations(targets: List<CMakeTarget>) {
    val application = ApplicationManager.getApplication()
    if (application.isDispatchThread) {
      val commit = runBlockingCancellable { withContext(Dispatchers.Default) { prepareResolveConfigurations(targets) } }
      application.runWriteAction(Computable { commit() })
      return
    }
    val commit = prepareResolveConfigurations(targets)
    application.invokeAndWait { application.runWriteAction(Computable { commit() }) }
  }

  /** Builds the resolve configurations of [targets]; the returned action commits them (in a write action on the UI thread). */
  private fun prepareResolveConfigurations(targets: List<CMakeTarget>): () -> Unit {
    val ocModel = OCWorkspace.getInstance(project).getModifiableModel(CMakeWorkspace::class.java.name, true)
    val compilerInfoSession = CompilerInfoCache().createSession(EmptyProgressIndicator())
    for (target in targets) {
      for (configuration in target.buildConfigurations) {
        val resolveConfiguration = ocModel.addConfiguration("${target.name}-${configuration.profileName}", configuration.name)
        configuration.perLanguageSettingsMap.forEach { (kind, settings) ->
          resolveConfiguration.getLanguageCompilerSettings(kind).apply {
            setCompiler(settings.compiler.compilerKind, settings.compilerExecutable, configuration.buildWorkingDir)
            setCompilerSwitches(CidrSwitchBuilder().addAllRaw(settings.flags + settings.defines).build())
          }
        }
        configuration.sourcesMap.forEach { (file, settings) ->
          val kind = settings.languageKind ?: return@forEach
          // a file is compiled with the switches its language's files share, then its own
          val common = configuration.perLanguageSettingsMap[kind]?.let { it.flags + it.defines }.orEmpty()
          resolveConfiguration.addSource(VfsUtilCore.fileToUrl(file), kind)
            .setCompilerSwitches(CidrSwitchBuilder().addAllRaw(settings.leadFlags + common + settings.flags + settings.defines).build())
        }
        val environment = getProfileInfoFor(configuration)?.environment ?: continue
        compilerInfoSession.schedule(resolveConfiguration.id, resolveConfiguration, environment, configuration.buildWorkingDir.path)
      }
    }
    val messages = MultiMap<String, CompilerInfoCache.Message>()
    compilerInfoSession.waitForAll(messages)
    messages.entrySet().forEach { (id, each) -> each.forEach { LOG.warn("$id: ${it.text}") } }
    ocModel.preCommit()
    return { ocModel.commit() }
  }
}
