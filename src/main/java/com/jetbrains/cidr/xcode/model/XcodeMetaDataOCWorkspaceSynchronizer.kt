/*
 * Copies the Xcode resolve configurations held by XcodeMetaData into an OCWorkspace modifiable
 * model, writes the header map files gathered along the way, fetches compiler information and
 * commits the result. A background task drives these steps in order: updateOCWorkspace fills the
 * model and records header maps, generateHeaderMaps writes them and refreshes the VFS,
 * collectCompilerInfo schedules one job per configuration, then preCommit runs and the commit
 * happens inside a write action. The running task's indicator is stored in a shared field so that
 * other callers can cancel it or ask whether it is running. Any failure before commit disposes the
 * uncommitted model. Companion flags let tests switch steps off or override language kinds.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.containers.BidirectionalMap
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.CidrWorkspaceBundle
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.hmap.OCHeaderMap
import com.jetbrains.cidr.lang.hmap.OCHeaderMaps
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.util.OCNamesValidator
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceDeserializingVetoCondition
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.util.events.CidrEventSpan
import com.jetbrains.cidr.xcode.XcodeBase
import com.jetbrains.cidr.xcode.XcodeClang
import com.jetbrains.cidr.xcode.frameworks.XCFramework
import com.jetbrains.swift.languageKind.SwiftLanguageKind
import gnu.trove.THashMap
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import org.jetbrains.annotations.Contract
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.TestOnly

/**
 * Invoke [createOCWorkspaceUpdateTask] to synchronize the data stored in [XcodeMetaData] to the [OCWorkspace]. Launch the
 * task with [com.intellij.openapi.progress.ProgressManager.run]
 *
 */
class XcodeMetaDataOCWorkspaceSynchronizer(
  private val xcodeMetaData: XcodeMetaData,
  private val workspace: OCWorkspace
) {
  private val myProject: Project = xcodeMetaData.project
  /**
   * Chosen once in init: a serializing cache bound to the clang executable when XcodeClang reports
   * a path, otherwise an in-memory cache.
   */
  private val myCompilerInfoCacheManager: XcodeCompilerInfoCacheManager
  /**
   * Bumped only after a commit that returns true, so its count changes once per applied
   * synchronization.
   */
  val ocWorkspaceReloadTracker: SimpleModificationTracker = SimpleModificationTracker()

  /**
   * Written by the background task and read or cancelled from other threads, hence volatile.
   */
  @Volatile
  private var myCurrentReloadIndicator: ProgressIndicator? = null

  /**
   * Counter that prefixes the ids of test-only configurations; it is never reset, so repeated
   * additions get distinct ids.
   */
  private var fakeConfigurationId = 0
  /**
   * Links test configurations to their fake ids; both conversion methods consult it before falling
   * back to real ids.
   */
  private val fakeConfigurationsMap = BidirectionalMap<XCResolveConfiguration, String>()

  init {
    val clangPath = XcodeClang.getClangPath()
    myCompilerInfoCacheManager =
      if (clangPath != null) SerializingXcodeCompilerInfoCacheManager(myProject, File(clangPath)) else
        InMemoryXcodeCompilerInfoCacheManager()
  }

  /**
   * Clearing the field makes isSynchronizing return false at once, even while the cancelled task
   * is still unwinding.
   */
  fun cancelSynchronizationIfRunning() {
    myCurrentReloadIndicator?.cancel()
    myCurrentReloadIndicator = null
  }

  /**
   * Returns false when no task has stored an indicator or the stored one has been cleared.
   */
  fun isSynchronizing(): Boolean = myCurrentReloadIndicator?.isRunning ?: false

  fun resetCompilerCache() = myCompilerInfoCacheManager.reset()

  fun createOCWorkspaceUpdateTask() =
    object : Task.Backgroundable(myProject, AppCodeBundle.message("oc.workspace.synchronizing"), false) {
      override fun run(indicator: ProgressIndicator) {
        val timeStarted = System.currentTimeMillis()
        CidrEventSpan(SPAN_CATEGORY, "synchronize", null).use { span ->
          try {
            indicator.isIndeterminate = false
            indicator.fraction = 0.0
            // Published here so cancelSynchronizationIfRunning can reach this indicator.
            myCurrentReloadIndicator = indicator

            val xcResolveConfigurations = xcodeMetaData.xcResolveConfigurations
            // Frameworks are looked up once per configuration and reused when building compiler
            // switches.
            val xcFrameworks = xcResolveConfigurations.associateWith { xcodeMetaData.getXCFrameworks(it) }

            val result = updateOCWorkspace(xcFrameworks, indicator)
            // From here the model is owned by this task; any throw disposes it before rethrowing,
            // so no half-filled model is left open.
            try {
              generateHeaderMaps(indicator, result.createdHeaderMaps)
              collectCompilerInfo(indicator, result.modifiableModel)
              CidrEventSpan(SPAN_CATEGORY, "precommit", null).use {
                result.modifiableModel.preCommit()
              }
            }
            catch (e: Throwable) {
              result.modifiableModel.dispose()
              throw e
            }
            CidrEventSpan(SPAN_CATEGORY, "commit", null).use { commitSpan ->
              WriteAction.runAndWait<RuntimeException> {
                // Checked again under the write lock because cancellation or project disposal can
                // occur between preCommit and acquiring the lock.
                if (!indicator.isCanceled && !myProject.isDisposed) {
                  // Content roots and the tracker are updated only when commit reports success;
                  // the indicator is cleared either way.
                  if (result.modifiableModel.commit()) {
                    ocWorkspaceReloadTracker.incModificationCount()
                    xcodeMetaData.updateContentRootsBlocking()
                  }
                  myCurrentReloadIndicator = null
                }
                else {
                  result.modifiableModel.dispose()
                  commitSpan.accept("aborted commit", "indicator.isCanceled = ${indicator.isCanceled}, " +
                                                      "project.isDisposed = ${myProject.isDisposed}")
                  // Caught by the ProcessCanceledException handler below, so an aborted commit is
                  // logged as an interruption rather than an error.
                  throw ProcessCanceledException()
                }
              }
            }
            if (!ApplicationManager.getApplication().isUnitTestMode) {
              val time = System.currentTimeMillis() - timeStarted
              OCLog.LOG.info("Synchronizing OCWorkspace finished in ${StringUtil.formatDuration(time)}")
            }
          }
          catch (e: ProcessCanceledException) {
            val time = System.currentTimeMillis() - timeStarted
            OCLog.LOG.info("Synchronizing OCWorkspace interrupted after ${StringUtil.formatDuration(time)}")
            span.accept("aborted synchronize", e)
          }
          catch (e: Throwable) {
            span.accept("aborted synchronize due to error", e)
            OCLog.LOG.error("Error while synchronizing OCWorkspace", e)
            throw e
          }
        }
      }

      private fun generateHeaderMaps(indicator: ProgressIndicator,
                                     createdHeaderMaps: GeneratedHeaderMapsState) {
        CidrEventSpan(SPAN_CATEGORY, "createHeaderMaps", "total maps count = ${createdHeaderMaps.myRecords.size}").use { span ->
          createdHeaderMaps.generateHeaderMaps(indicator)

          // getRecords yields records only after generateHeaderMaps has run; records without a
          // file name are dropped here.
          val files = createdHeaderMaps.getRecords()
            .asSequence()
            .mapNotNull { headerMapInfo -> headerMapInfo.fileName }
            .map { fileName -> File(fileName) }
            .asIterable()
          // The synchronous, non-recursive refresh runs under a write action so the VFS sees the
          // newly written header map files before compiler info is collected.
          WriteAction.runAndWait<RuntimeException> {
            if (myProject.isDisposed) {
              span.accept("aborted createHeaderMaps", "myProject.isDisposed = true")
              throw ProcessCanceledException()
            }
            try {
              LocalFileSystem.getInstance().refreshIoFiles(files, false, false, null)
            }
            catch (ex: ProcessCanceledException) {
              span.accept("aborted createHeaderMaps", ex)
              throw ex
            }
          }
        }
      }

      private fun collectCompilerInfo(indicator: ProgressIndicator, model: OCWorkspace.ModifiableModel) {
        // Only an explicit false skips this step; the default null collects.
        if (ourShouldCollectCompilerInfo == false) {
          return
        }
        // The session is disposed here only on the failure path.
        val compilerInfoSession = myCompilerInfoCacheManager.getCompilerInfoCache().createSession(indicator, model.interner)

        CidrEventSpan(SPAN_CATEGORY, "fetchingCompilerInformation",
                      "total configurations count = ${model.configurations.size}").use { span ->
          try {
            indicator.checkCanceled()
            indicator.isIndeterminate = false
            indicator.fraction = 0.0
            indicator.text = AppCodeBundle.message("oc.workspace.synchronizing.gettingCompilerInfo")
            indicator.text2 = ""

            CidrEventSpan(SPAN_CATEGORY, "scheduling", null).use {
              // One job per configuration, so the expected count equals the configuration count.
              compilerInfoSession.setExpectedJobsCount(model.configurations.size)
              model.configurations.forEach { configuration ->
                compilerInfoSession.schedule(1, configuration, xcodeMetaData.environment)
              }
            }
            val messages = MultiMap<String, String>()
            // Blocks until all scheduled jobs finish, filling messages; errors and warnings are
            // both sent to the log at warning level.
            compilerInfoSession.waitForAll(messages)
            CompilerInfoCache.flushConsoleMessages(CidrWorkspaceBundle.message("collect.compiler.info.error.message"),
                                                   CompilerInfoCache.Message.Type.ERROR, messages) { _, msg -> OCLog.LOG.warn(msg) }
            CompilerInfoCache.flushConsoleMessages(CidrWorkspaceBundle.message("collect.compiler.info.warning.message"),
                                                   CompilerInfoCache.Message.Type.WARNING, messages) { _, msg -> OCLog.LOG.warn(msg) }
            myCompilerInfoCacheManager.serializeCache()
          }
          catch (e: Throwable) {
            span.accept("aborted fetchingCompilerInformation", e)
            compilerInfoSession.dispose()
            throw e
          }
        }
      }
    }

  private fun updateOCWorkspace(
    xcFrameworks: Map<XCResolveConfiguration, List<XCFramework>>,
    indicator: ProgressIndicator
  ): OCWorkspaceModifiableModel {
    // The model is either returned to the caller or disposed in the catch below.
    val workspaceModel = workspace.getModifiableModel(CLIENT_KEY, true)
    val createdHeaderMaps = GeneratedHeaderMapsState()

    CidrEventSpan(SPAN_CATEGORY, "update", null).use { span ->
      try {
        // Stored so WorkspaceDeserializingVetoCondition can discard serialized data written under
        // another version.
        workspaceModel.setClientVersion(SERIALIZATION_VERSION)

        val configurations = xcodeMetaData.xcResolveConfigurations
        val supportedFileSeparators: CidrFileSeparators = xcodeMetaData.environment.supportedFileSeparators

        val configurationsAmount = configurations.size.toDouble()
        // Fraction is set with the pre-increment value: with 4 configurations it reports 0, 0.25,
        // 0.5 and 0.75, never 1.0 in this loop.
        var processedConfigurationsCount = 0.0
        indicator.text = AppCodeBundle.message("oc.workspace.synchronizing.processingConfigurations")

        for (xcConfiguration in configurations) {
          CidrEventSpan(SPAN_CATEGORY, "fillConfiguration", xcConfiguration.uniqueId).use {
            runReadAction {
              indicator.checkCanceled()
              indicator.text2 = xcConfiguration.name

              val configuration = workspaceModel.addConfiguration(xcConfiguration.uniqueId, xcConfiguration.name,
                                                                  xcConfiguration.variant, supportedFileSeparators)
              // Language-level settings are kept here so the per-file loop can tell whether a file
              // needs its own switches.
              val languageCompilerSettings = THashMap<OCLanguageKind, XcodeCompilerSettings>()
              val buildSettings = xcConfiguration.buildSettings
              for (kind in getSupportedLanguageKinds(xcConfiguration)) {
                val compilerSettings = configuration.getLanguageCompilerSettings(kind)
                val settings = xcConfiguration.getCompilerSettings(kind, null)
                languageCompilerSettings.put(kind, settings)
                when (kind) {
                  is CLanguageKind -> {
                    // When the build settings mark the compiler as working-directory insensitive,
                    // the XcodeBase base file is used as the working directory instead of the one
                    // from the settings.
                    val workingDirInsensitive = buildSettings.isWorkingDirectoryInsensitive(kind, null)
                    compilerSettings.setCompiler(settings.compilerKind,
                                                 settings.compilerExecutable,
                                                 if (workingDirInsensitive) XcodeBase.getBaseFile() else settings.compilerWorkingDir)
                  }
                  SwiftLanguageKind -> {
                    // Swift gets preprocessor defines built from its -D flags and active
                    // compilation conditions.
                    compilerSettings.setPreprocessorDefines(extractSwiftCompilationConditions(buildSettings))
                  }
                }
                compilerSettings.setCompilerSwitches(settings.getCompilerSwitches(xcFrameworks, createdHeaderMaps))
              }

              // Bridging headers are registered as Objective-C sources of this configuration.
              for (header in buildSettings.swiftBridgingHeaders) {
                configuration.addSource(header, CLanguageKind.OBJ_C)
              }

              for (file in xcConfiguration.sources) {
                ProgressManager.checkCanceled()
                // Kind comes from the file type or extension, then from the configuration's
                // declared kind; files with neither are skipped.
                val kind = OCLanguageKindCalculator.tryFileTypeAndExtension(myProject, file) ?: xcConfiguration.getDeclaredLanguageKind(
                  file) ?: continue
                val compilerSettings = configuration.addSource(file, kind)

                val languageSettings = languageCompilerSettings.get(kind)
                val settings = xcConfiguration.getCompilerSettings(kind, file)
                // Per-file switches are set only when the language has no configuration-level
                // settings or the file has its own settings; otherwise the file gets no switches
                // of its own.
                if (languageSettings == null || settings.hasFileSpecificSettings) {
                  val switches = settings.getCompilerSwitches(xcFrameworks, createdHeaderMaps)

                  // The working directory is overridden only when language-level settings exist,
                  // since their compiler kind and executable are reused.
                  if (languageSettings != null && buildSettings.isWorkingDirectoryInsensitive(kind, file)) {
                    compilerSettings.setCompiler(languageSettings.compilerKind,
                                                 languageSettings.compilerExecutable,
                                                 XcodeBase.getBaseFile())
                  }

                  compilerSettings.setCompilerSwitches(switches)
                }
              }
            }
            indicator.fraction = processedConfigurationsCount++ / configurationsAmount
          }
        }
      }
      catch (e: Throwable) {
        span.accept("aborted update", e)
        // Disposed on failure; the header map state collected so far is discarded with it.
        workspaceModel.dispose()
        throw e
      }
    }

    return OCWorkspaceModifiableModel(
      workspaceModel,
      createdHeaderMaps
    )
  }

  @NonNls
  private fun extractSwiftCompilationConditions(buildSettings: XCBuildSettings): List<String> {
    val result = mutableSetOf<String>()
    val otherFlags = buildSettings.getBuildSetting(OTHER_SWIFT_FLAGS).stringList
    val iterator: Iterator<String> = otherFlags.iterator()
    while (iterator.hasNext()) {
      val flag = iterator.next()
      val value = when {
        flag == "-D" && iterator.hasNext() -> iterator.next()
        flag.startsWith("-D") -> flag.substring(2)
        else -> continue
      }
      if (OCNamesValidator.isIdentifier(value)) {
        result.add(value)
      }
    }

    val configurations = buildSettings.getBuildSetting(SWIFT_ACTIVE_COMPILATION_CONDITIONS).stringList
    result.addAll(configurations)
    return result.map { "#define $it" }
  }

  @Contract("null -> null")
  fun asXCResolveConfiguration(config: OCResolveConfiguration?): XCResolveConfiguration? {
    if (config != null) {
      // A test mapping wins over the real configuration; getKeysByValue may return null when no
      // mapping exists.
      fakeConfigurationsMap.getKeysByValue(config.uniqueId)?.firstOrNull()?.let { return it }
      return xcodeMetaData.getConfigurationById(config.uniqueId)
    }
    return null
  }

  @Contract("null -> null")
  fun asOCResolveConfiguration(config: XCResolveConfiguration?): OCResolveConfiguration? {
    if (config != null) {
      // Uses the fake id when the configuration was added by addMockConfiguration, otherwise its
      // own unique id.
      val uniqueId = fakeConfigurationsMap.get(config) ?: config.uniqueId
      return workspace.getConfigurationById(uniqueId);
    }
    return null
  }

  /**
   * Allows to add a fake configuration to [OCWorkspace] to be associated with provided
   * by test [configuration]
   */
  @TestOnly
  fun addMockConfiguration(configuration: XCResolveConfiguration) {
    val model = workspace.getModifiableModel(CLIENT_KEY, false)
    try {
      // The first call for a configuration with unique id X yields "0-X".
      val fakeId = "${fakeConfigurationId++}-${configuration.uniqueId}"
      model.addConfiguration(fakeId, configuration.name)
      model.preCommit()
      model.commit()
      // The mapping is recorded only after commit returns; the finally block disposes the model
      // even after a successful commit.
      fakeConfigurationsMap[configuration] = fakeId
    }
    finally {
      model.dispose()
    }
  }

  internal class OCWorkspaceModifiableModel(
    val modifiableModel: OCWorkspace.ModifiableModel,
    val createdHeaderMaps: GeneratedHeaderMapsState
  )

  /**
   * Collects header maps keyed by search root while configurations are processed; once
   * generateHeaderMaps has run, adding is refused with an error log, and getRecords returns
   * records only after that.
   */
  class GeneratedHeaderMapsState {
    val myRecords: MutableMap<HeadersSearchRoot, Record> = HashMap()
    private var myHeaderMapsGenerated = false

    class Record(val fileName: String?,
                 val myHeaderMap: OCHeaderMap)

    fun getHeaderMapInfo(root: HeadersSearchRoot) = myRecords.get(root)

    fun addHeaderMap(root: HeadersSearchRoot, fileName: String?, headers: OCHeaderMap) {
      if (myHeaderMapsGenerated) {
        OCLog.LOG.error("Header maps are already generated")
        return
      }
      /**
       * A second map for the same root replaces the first.
       */
      myRecords.put(root, Record(fileName, headers))
    }

    fun generateHeaderMaps(indicator: ProgressIndicator) {
      if (myHeaderMapsGenerated) {
        OCLog.LOG.error("Header maps are already generated")
        return
      }

      myRecords.values.forEach { record ->
        indicator.checkCanceled()
        val name = record.fileName
        // Null or empty names are not written; write failures are only warned about, and the state
        // is still marked as generated.
        if (!name.isNullOrEmpty()) {
          try {
            OCHeaderMaps.writeToPath(record.myHeaderMap, Paths.get(name), true)
          }
          catch (e: IOException) {
            OCLog.LOG.warn("Failed to write header map at ${record.fileName}")
          }
        }
      }
      myHeaderMapsGenerated = true
    }

    internal fun getRecords(): Collection<Record> {
      if (myHeaderMapsGenerated) {
        return myRecords.values
      }
      OCLog.LOG.error("Header maps are not generated. Invoke `generateHeaderMaps()` first")
      return emptyList()
    }
  }

  class WorkspaceDeserializingVetoCondition : OCWorkspaceDeserializingVetoCondition {
    /**
     * Discards only data serialized by this client whose version differs from the current one.
     */
    override fun shouldDiscard(key: String, clientVersion: Int) = CLIENT_KEY == key && clientVersion != SERIALIZATION_VERSION
  }

  companion object {
    /**
     * Mixes in the hash of the base path, so a different base path normally yields a different
     * version and stale data is dropped.
     */
    private val SERIALIZATION_VERSION = 2 + XcodeBase.getBasePath().hashCode()

    @NonNls
    const val CLIENT_KEY = "XcodeMetaData"

    /**
     * These test flags are tri-state: null behaves like true, and only false disables the step.
     */
    private var ourShouldSynchronizeOCWorkspace: Boolean? = null
    private var fakeSupportedLanguageKinds: Collection<OCLanguageKind>? = null
    private var ourShouldGenerateHeaderMaps: Boolean? = null
    private var ourShouldCollectCompilerInfo: Boolean? = null

    @JvmStatic
    fun shouldSynchronizeOCWorkspace() = ourShouldSynchronizeOCWorkspace != false

    @JvmStatic
    private fun getSupportedLanguageKinds(configuration: XCResolveConfiguration): Collection<OCLanguageKind> =
      fakeSupportedLanguageKinds ?: configuration.supportedLanguageKinds

    @JvmStatic
    fun shouldGenerateHeaderMaps() = ourShouldGenerateHeaderMaps != false

    @JvmStatic
    @TestOnly
    fun setShouldSynchronizeOCWorkspace(shouldSynchronizeOCWorkspace: Boolean?) {
      ourShouldSynchronizeOCWorkspace = shouldSynchronizeOCWorkspace
    }

    @JvmStatic
    @TestOnly
    fun setShouldGenerateHeaderMaps(shouldGenerateHeaderMaps: Boolean?) {
      ourShouldGenerateHeaderMaps = shouldGenerateHeaderMaps
    }

    @JvmStatic
    @TestOnly
    fun setShouldCollectCompilerInfo(shouldCollectCompilerInfo: Boolean?) {
      ourShouldCollectCompilerInfo = shouldCollectCompilerInfo
    }

    @JvmStatic
    @TestOnly
    fun setSupportedLanguageKinds(languageKinds: Collection<OCLanguageKind>?) {
      fakeSupportedLanguageKinds = languageKinds
    }

    private const val SPAN_CATEGORY = "workspace"
    private const val OTHER_SWIFT_FLAGS = "OTHER_SWIFT_FLAGS"
    private const val SWIFT_ACTIVE_COMPILATION_CONDITIONS = "SWIFT_ACTIVE_COMPILATION_CONDITIONS"
  }
}
