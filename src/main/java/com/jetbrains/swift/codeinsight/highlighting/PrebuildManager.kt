package com.jetbrains.swift.codeinsight.highlighting

import com.google.common.collect.ImmutableSet
import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.DefaultModificationTracker
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.ParameterizedCachedValue
import com.intellij.psi.util.ParameterizedCachedValueProvider
import com.intellij.util.containers.FileCollectionFactory
import com.jetbrains.cidr.coredata.CoreDataModelFileType
import com.jetbrains.cidr.coredata.XCDataModelFileType
import com.jetbrains.cidr.execution.build.XcodeBuildAction
import com.jetbrains.cidr.fileTypes.XcodeIntentDefinitionFileType
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.future.future
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Runs the background prebuilds that feed Swift highlighting: one cache per intermediates dir holds
 * the prebuild result of each resolve configuration. A real build goes first: the prebuilds of the
 * project yield to it.
 */
class PrebuildManager(private val project: Project) : TextEditorHighlightingPassFactory, DumbAware, Disposable {
  var passId: Int = -1

  val newHeaderTracker = DefaultModificationTracker()

  val prebuildCaches: MutableMap<File, PrebuildCache> = FileCollectionFactory.createCanonicalFileMap()

  init {
    val metaData = XcodeMetaData.getInstance(project)
    val ocWorkspace = OCWorkspace.getInstance(project)
    val connection = project.messageBus.connect(this)
    connection.subscribe(VirtualFileManager.VFS_CHANGES,
                         DirtyConfigurationsListener(ImmutableSet.copyOf(watchedFileTypes), true, metaData, this, project, ocWorkspace))
    connection.subscribe(VirtualFileManager.VFS_CHANGES, IntermediatesFileListener(metaData, this, project, ocWorkspace))
    connection.subscribe(VirtualFileManager.VFS_CHANGES, HeaderAddAndRenameListener(project, newHeaderTracker))
    connection.subscribe(OCWorkspaceListener.TOPIC, PrebuildWorkspaceListener(metaData, this, project, ocWorkspace))
  }

  override fun createHighlightingPass(file: PsiFile, editor: Editor): TextEditorHighlightingPass =
    PrebuildHighlightingPass(this, file, editor, project, editor.document, false)

  /** Prebuilds for the configuration of [info] unless a prebuild of it is running or has succeeded. */
  suspend fun runPrebuildIfNeeded(info: PrebuildInfo): Boolean {
    val configuration = info.configuration
    val intermediatesDir = intermediatesDirOf(configuration) ?: return false
    val cache = synchronized(prebuildCaches) {
      prebuildCaches.computeIfAbsent(intermediatesDir, PrebuildCacheFactory1(this, intermediatesDir, project))
    }
    val result = synchronized(cache) {
      cache.dropOutdatedResults()
      cache.results.compute(configuration, PrebuildIfNeeded(cache, this, configuration, info))
    }
    return result?.await() ?: false
  }

  /** A successful build leaves what the prebuild makes, so the configuration needs no prebuild. */
  fun markAsDone(configuration: OCResolveConfiguration) {
    val intermediatesDir = intermediatesDirOf(configuration) ?: return
    val cache = synchronized(prebuildCaches) {
      prebuildCaches.computeIfAbsent(intermediatesDir, PrebuildCacheFactoryMarkAsDone(this, intermediatesDir, project))
    }
    synchronized(cache) {
      cache.dropOutdatedResults()
      cache.results.compute(configuration, PrebuildMarkAsDone(cache, this, configuration))
    }
  }

  /**
   * Reuses a run that is still going or has succeeded; a failed or cancelled one is reused only when
   * [retry] is false, else [message] is logged and a new run starts.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  fun checkRun(result: Deferred<Boolean>, retry: Boolean, message: String): Boolean {
    if (!result.isCompleted) return true
    if (!result.isCancelled && result.getCompleted() || !retry) return true
    LOG.info(message)
    return false
  }

  /** Forgets the prebuild results of the configurations, so their next highlighting prebuilds again. */
  fun invalidate(project: Project, configurations: Collection<OCResolveConfiguration>) {
    for (configuration in configurations) {
      val intermediatesDir = intermediatesDirOf(configuration) ?: continue
      val cache = synchronized(prebuildCaches) { prebuildCaches[intermediatesDir] } ?: continue
      synchronized(cache) { cache.results.remove(configuration) }
    }
    if (configurations.isNotEmpty()) {
      DaemonCodeAnalyzer.getInstance(project).restart()
    }
  }

  /**
   * The prebuilds of the configuration's intermediates dir are stopped, and the future is done once
   * they have ended; the build whose success [buildResult] reports is then awaited by the prebuilds
   * that follow, and a successful build marks the configuration's prebuild as done.
   */
  @OptIn(DelicateCoroutinesApi::class)
  fun yieldToBuildAsync(configuration: OCResolveConfiguration?, action: XcodeBuildAction,
                        buildResult: CompletableFuture<Boolean>): CompletableFuture<*> {
    val intermediatesDir = configuration?.let { intermediatesDirOf(it) } ?: return CompletableFuture.completedFuture(null)
    val cache = synchronized(prebuildCaches) {
      prebuildCaches.computeIfAbsent(intermediatesDir, PrebuildCacheFactory2(this, intermediatesDir, project))
    }
    val prebuilds = synchronized(cache) {
      cache.currentBuildFuture = buildResult.asDeferred()
      cache.prebuildScope.coroutineContext.job.children.toList()
    }
    if (action.isBuild) {
      buildResult.thenAccept { succeeded -> if (succeeded) markAsDone(configuration) }
    }
    return GlobalScope.future { cancelChildrenAndWaitForTerminationAsync(prebuilds) }
  }

  override fun dispose() {
    synchronized(prebuildCaches) {
      prebuildCaches.values.forEach { it.dispose() }
      prebuildCaches.clear()
    }
  }

  /** The prebuilds of one intermediates dir; they run one after another and after the builds there. */
  class PrebuildCache(project: Project, private val newHeaderTracker: ModificationTracker) : Disposable {
    val prebuildScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Raised when a header map, module map or headers file under the intermediates dir goes away. */
    val deleteTracker = DefaultModificationTracker()

    val results: MutableMap<OCResolveConfiguration, Deferred<Boolean>> = ConcurrentHashMap()

    @Volatile
    var currentPrebuildFuture: Deferred<Boolean>? = null

    @Volatile
    var currentBuildFuture: Deferred<Boolean>? = null

    private var stamp = stamp()

    private fun stamp() = newHeaderTracker.modificationCount + deleteTracker.modificationCount

    /** A new header or a deleted intermediate makes every result of the cache stale. */
    fun dropOutdatedResults() {
      val now = stamp()
      if (now != stamp) {
        stamp = now
        results.clear()
      }
    }

    override fun dispose() {
      prebuildScope.cancel()
    }
  }

  /** The prebuild arguments of a configuration, computed again once its Xcode project changes. */
  object PrebuildInfoProvider : ParameterizedCachedValueProvider<PrebuildInfo, OCResolveConfiguration> {
    override fun compute(configuration: OCResolveConfiguration): CachedValueProvider.Result<PrebuildInfo> {
      val trackers = XcodeProjectTrackers.getInstance(configuration.project)
      val info = XcodeMetaData.getBuildSettings(configuration)?.let { PrebuildInfo.create(configuration, false) }
      return CachedValueProvider.Result.create(info, trackers.buildSettingsTracker, trackers.targetsTracker)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(PrebuildManager::class.java)

    val key: Key<ParameterizedCachedValue<PrebuildInfo, OCResolveConfiguration>> = Key.create("PrebuildManager.prebuildInfo")

    /** The files that code is generated from in a build: Core Data models and intent definitions. */
    val watchedFileTypes: Set<FileType> =
      setOf(XCDataModelFileType.INSTANCE, CoreDataModelFileType.INSTANCE, XcodeIntentDefinitionFileType.INSTANCE)

    @JvmStatic
    fun getInstance(project: Project): PrebuildManager = project.getService(PrebuildManager::class.java)

    /** The configuration's OBJROOT, where the build keeps its header maps and module maps. */
    @JvmStatic
    fun getIntermediatesDir(configuration: OCResolveConfiguration): File? =
      XcodeMetaData.getBuildSettings(configuration)?.getBuildSetting("OBJROOT")?.absoluteFile

    private fun intermediatesDirOf(configuration: OCResolveConfiguration): File? =
      ApplicationManager.getApplication().runReadAction(IntermediatesDirComputable(configuration))

    fun <T> undispatchedAsync(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Deferred<T> =
      scope.async(start = CoroutineStart.UNDISPATCHED, block = block)

    fun CoroutineScope.undispatchedLaunch(block: suspend CoroutineScope.() -> Unit): Job =
      launch(start = CoroutineStart.UNDISPATCHED, block = block)
  }
}
