/*
 * Sets up LLDB debug processes to render values through script-based declarative formatters that
 * load Natvis files. When the renderers setting is on, `configure` initializes them at once; when
 * it is off, initialization waits until a `NatvisSettingsReloader` sees the setting turn on, and
 * later changes mute, unmute or update the renderers. `HexBackendStateManager` copies the global
 * hex settings into the driver whenever they differ from what it last applied. All driver work is
 * queued through `process.postCommand`, and views are rebuilt only after the returned futures
 * complete. The loaded Natvis paths are kept in process user data so that reloads can skip an
 * unchanged path list.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Key
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.util.PathUtil
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessConfigurator
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.DebuggerCommandContext
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisFileProvider
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisSettings
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

/** The support of Natvis formatters in the LLDB driver configuration. */
class LLDBNatvisSupport : CidrDebugProcessConfigurator {
  /** Enable natvis support in the [driverConfiguration]. */
  private fun initializeNatvis(
    process: CidrDebugProcess,
    driverConfiguration: LLDBDriverConfiguration,
    settings: CidrDebuggerSettings
  ) {
    process.putUserData(
      CidrPhysicalValue.DO_NOT_SHOW_ADDRESSES, true // do not show <program address> in natvis views
    )
    process.putUserData(
      CidrPhysicalValue.THREAT_VALUE_AS_RICH_TEXT, true
    )

    // Read here, before posting, so the queued command uses the level in effect when configuration
    // ran.
    val diagnosticsLevel = settings.natvisDiagnosticsLevel
    // On failure, the error text depends on whether `customLLDBPath` is null or empty, which picks
    // the bundled-LLDB message. The file-loading command below is still posted either way.
    process.postCommand { driver ->
      if (!initializeNatvisAndCheckOutput(driver, diagnosticsLevel!!)) {
        val customLLDBPath: String? = driverConfiguration.customLLDBPath
        if (customLLDBPath.isNullOrEmpty()) {
          process.session.reportMessage(
            CidrDebuggerBundle.message(
              "LLDBNatvis.error.cannotInitialize.bundledLLDB"
            ), MessageType.ERROR
          )
        }
        else {
          process.session.reportMessage(
            CidrDebuggerBundle.message(
              "LLDBNatvis.error.cannotInitialize.customLLDB"
            ), MessageType.ERROR
          )
        }
      }
    }

    // Registered both as a session listener, so pauses re-check hex state, and as the hex handler,
    // both bound to `processDisposable`. The initial send pushes the current global values.
    val hexStateManager = HexBackendStateManager(process, settings)
    process.session.addSessionListener(hexStateManager, process.processDisposable)
    process.setHexChangedHandler(hexStateManager)
    val globalHexEnabled = settings.isHexFormattingEnabled
    val globalHexShowBoth = settings.isHexAsSecondaryFormattingEnabled
    hexStateManager.sendSetRequest(globalHexEnabled, globalHexShowBoth)

    // Posted after the initialization command. The paths are read under a read action and recorded
    // so that `reloadNatvisFiles` can later compare against them.
    process.postCommand { driver ->
      val natvisPaths = runReadActionBlocking {
        NatvisFileProvider.getNatvisPathsFromAllExtensions(process)
      }
      driverConfiguration.natvisLoader.loadNatvisFilesWithResult(driver, natvisPaths, null)
      process.setLoadedNatvisFiles(natvisPaths)
    }
  }

  /**
   * Returns early for non-LLDB driver configurations and for `DISABLED` mode. With the renderers
   * setting off, it only installs a reloader marked as not initialized and asks the suggestion
   * service to check Natvis files.
   */
  override fun configure(process: CidrDebugProcess) {
    val driverConfiguration = process.runParameters.debuggerDriverConfiguration
                              as? LLDBDriverConfiguration ?: return
    if (driverConfiguration.natvisMode == LLDBDriverConfiguration.NatvisMode.DISABLED) {
      return
    }
    val settings = CidrDebuggerSettings.getInstance()
    if (!settings.isLLDBNatvisRenderersEnabled) {
      listenNatvisRelatedSettings(NatvisSettingsReloader(process, false))

      val natvisSuggestionService = process.project.service<LLDBNatvisSuggestionService>()
      natvisSuggestionService.checkNatvisFilesAndSuggestEnablingNatvis(process)
      return
    }
    initializeNatvis(process, driverConfiguration, settings)
    listenNatvisRelatedSettings(NatvisSettingsReloader(process, true))
  }

  private class HexBackendStateManager(
    private val process: CidrDebugProcess,
    private val settings: CidrDebuggerSettings
  ) : CidrDebugProcess.HexChangedHandler, XDebugSessionListener {

    /**
     * Updated only after the driver command's future completes. They are volatile because they are
     * read from the hex handler, the session listener and future callbacks.
     */
    @Volatile
    private var lastAppliedValueHex = false

    @Volatile
    private var lastAppliedValueHexSecondary = false

    override fun handleHexChanged() {
      synchronizeState()
    }

    private fun synchronizeState() {
      val lastAppliedHex = lastAppliedValueHex
      val lastAppliedHexSecondary = lastAppliedValueHexSecondary

      val globalHexEnabled = settings.isHexFormattingEnabled
      val globalHexShowBoth = settings.isHexAsSecondaryFormattingEnabled

      // Example: applied values are (false, false) and settings are now (true, false), so a
      // request is sent; if both match, nothing is posted. Until the earlier future completes, the
      // fields still hold the old values, so a second check may send again.
      if (lastAppliedHex != globalHexEnabled || lastAppliedHexSecondary != globalHexShowBoth) {
        sendSetRequest(globalHexEnabled, globalHexShowBoth)
      }
    }

    fun sendSetRequest(hexEnabled: Boolean, hexShowBoth: Boolean) {
      val future = process.postCommand(CidrDebugProcess.DebuggerUIUpdateCommand { driver ->
        setGlobalHex(driver, hexEnabled, hexShowBoth)
      })
      future.thenAccept {
        lastAppliedValueHex = hexEnabled
        lastAppliedValueHexSecondary = hexShowBoth

        process.rebuildViews()
      }
    }

    private fun setGlobalHex(driver: DebuggerDriver, hexEnabled: Boolean, hexShowBoth: Boolean) {
      val globalHexEnabled = if (hexEnabled) 1 else 0
      val globalHexShowBoth = if (hexShowBoth) 1 else 0
      // Booleans are encoded as 1 or 0. For example, hex on with secondary off gives
      // "jb_renderers_set_global_hex 1 0".
      driver.executeInterpreterCommand(-1, -1, "jb_renderers_set_global_hex $globalHexEnabled $globalHexShowBoth")
      driver.invalidateFormatterSummariesAndChildren()
    }

    override fun sessionPaused() {
      synchronizeState()
    }
  }

  private fun listenNatvisRelatedSettings(natvisReloader: NatvisSettingsReloader) {
    CidrDebuggerSettings.getInstance().addNatvisSettingsListener(natvisReloader, natvisReloader.process.processDisposable)
    NatvisSettings.getInstance().addNatvisSettingsListener(natvisReloader, natvisReloader.process.processDisposable)
  }

  /**
   * Tracks what the driver last received so that each settings event sends only the differences.
   * `natvisEnabled` starts equal to `natvisInitialized`.
   */
  private class NatvisSettingsReloader(val process: CidrDebugProcess, natvisInitialized: Boolean) :
    CidrDebuggerSettings.SettingListener, NatvisSettings.NatvisSettingListener {

    private var natvisInitialized = natvisInitialized
    private var natvisEnabled = natvisInitialized
    /**
     * These start as null, so after `configure` initializes Natvis, the first settings event
     * re-sends the diagnostics level and triggers a path-list reload check.
     */
    private var natvisDiagnosticsLevel: LLDBNatvisDiagnosticsLevel? = null
    private var natvisSearchPaths: List<String?>? = null


    /**
     * Both listener callbacks lock on this instance, so reloads from the two settings sources
     * never interleave.
     */
    override fun settingChanged() {
      synchronized(this) {
        reloadNatvisSettings()
      }
    }

    override fun natvisSettingChanged() {
      synchronized(this) {
        reloadNatvisSettings()
      }
    }

    private fun reloadNatvisSettings() {
      val settings = CidrDebuggerSettings.getInstance()

      // natvis enabling
      val oldNatvisEnabled = natvisEnabled
      natvisEnabled = settings.isLLDBNatvisRenderersEnabled
      // Acts only on a change of the enabled flag, not on every event.
      if (oldNatvisEnabled != natvisEnabled) {
        if (natvisEnabled) {
          if (!natvisInitialized) { // we postponed loading the natvis renderers until the first enabling
            val driverConfiguration = process.runParameters.debuggerDriverConfiguration
                                      as? LLDBDriverConfiguration ?: return
            // Runs the full initialization on a fresh `LLDBNatvisSupport` instance. It then
            // captures the current diagnostics level and search paths and returns, so the update
            // steps below do not repeat that work.
            LLDBNatvisSupport().initializeNatvis(process, driverConfiguration, settings)
            natvisInitialized = true
            natvisDiagnosticsLevel = settings.natvisDiagnosticsLevel
            natvisSearchPaths = NatvisSettings.getInstance().getSearchPathStrings()
            invalidateAndRebuildViews(process)
            return
          }
          process.postCommand { driver ->
            driver.executeInterpreterCommand(-1, -1, "jb_renderers_unmute_all")
          }
          invalidateAndRebuildViews(process)
        }
        else if (natvisInitialized) {
          process.postCommand { driver ->
            driver.executeInterpreterCommand(-1, -1, "jb_renderers_mute_all")
          }
          invalidateAndRebuildViews(process)
        }
      }
      // Diagnostics and search-path updates need the renderer scripts to be loaded already.
      if (!natvisInitialized) return

      updateNatvisDiagnosticsLevel(settings)

      updateNatvisSearchPaths()
    }

    private fun updateNatvisDiagnosticsLevel(settings: CidrDebuggerSettings) {
      // natvis diagnostics
      val oldDiagnosticsLevel = natvisDiagnosticsLevel
      val newDiagnosticsLevel = settings.natvisDiagnosticsLevel
      // Levels are compared by reference, not with `equals`.
      if (oldDiagnosticsLevel !== newDiagnosticsLevel) {
        natvisDiagnosticsLevel = newDiagnosticsLevel
        process.postCommand { driver ->
          driver.executeInterpreterCommand(-1, -1, "jb_renderers_set_diagnostics_level " + newDiagnosticsLevel.level)
        }
      }
    }

    private fun updateNatvisSearchPaths() {
      // natvis search paths
      val oldSearchPaths = natvisSearchPaths
      val newSearchPaths = NatvisSettings.getInstance().getSearchPathStrings()
      // List equality decides this. The reload runs in the process coroutine scope without
      // forcing, so files are reloaded only if the provider's path list differs from the loaded
      // one.
      if (oldSearchPaths != newSearchPaths) {
        natvisSearchPaths = newSearchPaths
        process.coroutineScope.launch {
          reloadNatvisFilesWithProgress(process, false)
        }
      }
    }

    private fun invalidateAndRebuildViews(process: CidrDebugProcess) {
      val future = process.postCommand { driver ->
        driver.invalidateFormatterSummariesAndChildren()
      }
      future.thenAccept {
        process.rebuildViews()
      }
    }
  }
}

/**
 * Holds the path list last passed to the Natvis loader for a process.
 */
private val LOADED_NATVIS_FILES = Key.create<List<String>>("CIDR.LoadedNatvisFiles")

@Deprecated("Manual natvis initialization is deprecated.")
fun initializeNatvis(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel) {
  initializeNatvisAndCheckOutput(driver, diagnosticsLevel)
}

@Deprecated("Manual natvis loading is deprecated.")
fun loadNatvisFiles(driver: DebuggerDriver, natvisFilesList: List<String>) {
  // An empty list returns before the cast. A non-LLDB driver fails the cast.
  if (natvisFilesList.isEmpty()) return
  (driver as LLDBDriver).natvisLoader.loadNatvisFilesWithResult(driver, natvisFilesList, null)
}

/**
 * Runs a no-op Python statement through the interpreter. Callers issue it after changing renderer
 * state and before rebuilding views.
 */
internal fun DebuggerDriver.invalidateFormatterSummariesAndChildren(): String =
  executeInterpreterCommand(-1L, -1, "script pass")

/**
 * Rebuilds the session views later on the UI thread, because callers run on driver or future
 * threads.
 */
internal fun CidrDebugProcess.rebuildViews() {
  ApplicationManager.getApplication().invokeLater {
    session.rebuildViews()
  }
}

/**
 * Order matters: the logging manager and diagnostics level come first, then the declarative
 * formatters, then the Natvis loader registration. Only the last two outputs are checked, and any
 * error text makes this return false. Natvis is marked enabled on the driver only on success.
 */
fun initializeNatvisAndCheckOutput(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel): Boolean {
  driver as LLDBDriver

  val context = DebuggerCommandContext.Builder().withoutExecutionContext().build()

  driver.executeDebuggerCommand(context, "command script import renderers.jb_lldb_logging_manager")

  driver.executeDebuggerCommand(context, "jb_renderers_set_diagnostics_level ${diagnosticsLevel.level}")

  val initializationOutput =
    driver.executeDebuggerCommandWithOutput(context, "command script import renderers.jb_lldb_declarative_formatters")
  if (initializationOutput.error.isNotEmpty()) {
    CidrDebuggerLog.LOG.warn("Failed to initialize declarative formatters for Natvis\n${initializationOutput.error}")
    return false
  }

  val natvisLoadingOutput =
    driver.executeDebuggerCommandWithOutput(context, "jb_renderers_loaders_add natvis renderers.jb_lldb_natvis_loader natvis_loader")
  if (natvisLoadingOutput.error.isNotEmpty()) {
    CidrDebuggerLog.LOG.warn("Failed to initializer natvis loader\n${natvisLoadingOutput.error}")
    return false
  }

  driver.setNatvisEnabled(true)
  return true
}

fun CidrDebugProcess.getLoadedNatvisFiles(): List<String> {
  return getUserData(LOADED_NATVIS_FILES) ?: listOf()
}

internal fun CidrDebugProcess.setLoadedNatvisFiles(natvisFilesList: List<String>) {
  putUserData(LOADED_NATVIS_FILES, natvisFilesList)
}

/**
 * With no LLDB Natvis loader, this returns an already-completed null future.
 */
private fun reloadNatvisFiles(
  process: CidrDebugProcess,
  forceReload: Boolean,
  progress: NatvisLoader.LoadProgressListener?
): CompletableFuture<NatvisLoader.LoadResult?> {
  val parameters = process.runParameters.debuggerDriverConfiguration
  val natvisLoader = (parameters as? LLDBDriverConfiguration)?.natvisLoader
  if (natvisLoader != null) {
    // Set inside the driver command and read in `thenApply`, which runs only after that command
    // completes.
    var loadResult: NatvisLoader.LoadResult? = null
    return process
      .postCommand { driver ->
        val oldNatvisPaths = process.getLoadedNatvisFiles()
        val newNatvisPaths = runReadActionBlocking {
          NatvisFileProvider.getNatvisPathsFromAllExtensions(process)
        }

        // Example: the loaded paths are [a] and the provider now gives [a, b], so all renderers
        // are removed, both files are loaded and the new list is stored. With the same list and no
        // force, the result stays null.
        if (forceReload || oldNatvisPaths != newNatvisPaths) {
          driver.executeInterpreterCommand(-1L, -1, "jb_renderers_remove_all")
          loadResult = natvisLoader.loadNatvisFilesWithResult(driver, newNatvisPaths, progress)
          process.setLoadedNatvisFiles(newNatvisPaths)
          driver.invalidateFormatterSummariesAndChildren()
        }
        else {
          loadResult = null
        }
      }.thenApply { rebuildViewsIfReloaded(process, loadResult) }
  }

  return CompletableFuture.completedFuture<NatvisLoader.LoadResult?>(null)
}

/**
 * The progress task cannot be cancelled. The fraction is (index+1)/(total+1); for total 3, index 0
 * gives 0.25 and index 2 gives 0.75, so per-file updates never reach 1.
 */
suspend fun reloadNatvisFilesWithProgress(process: CidrDebugProcess, forceReload: Boolean): NatvisLoader.LoadResult? =
  withBackgroundProgress(process.project, CidrDebuggerBundle.message("natvis.reload.progress.title"), false) {
    reportRawProgress { reporter ->
      reporter.text(CidrDebuggerBundle.message("natvis.reload.progress.collecting"))
      reporter.fraction(0.0)
      reloadNatvisFiles(process, forceReload) { index, total, resource ->
          reporter.fraction((index + 1).toDouble() / (total + 1).toDouble())
          reporter.text(CidrDebuggerBundle.message("natvis.reload.progress.file", PathUtil.getFileName(resource)))
      }.await()
    }
  }

private fun rebuildViewsIfReloaded(
  process: CidrDebugProcess,
  natvisFilesReloaded: NatvisLoader.LoadResult?
): NatvisLoader.LoadResult? {
  // A null result means nothing was reloaded, so the views are left as they are.
  if (natvisFilesReloaded != null) {
    process.rebuildViews()
  }
  return natvisFilesReloaded
}
