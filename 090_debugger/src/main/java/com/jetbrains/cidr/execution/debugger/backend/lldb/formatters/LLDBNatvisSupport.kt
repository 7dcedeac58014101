/*
 * Configures natvis rendering and hex display for LLDB debug sessions, but only on Windows hosts
 * and only when natvis renderers are enabled in the debugger settings. The configure step posts a
 * command that imports the renderer scripts and registers the natvis loader. It then gathers
 * natvis file paths from the project's search paths and from every registered provider, and posts
 * a second command that loads them. A nested handler remembers the hex flags the backend last
 * confirmed, re-sends them when the UI toggle changes or the session pauses, and then rebuilds the
 * views.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessConfigurator
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisFileProvider
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisSettings
import com.jetbrains.cidr.toolchains.OSType
import java.io.File

/**
 * This class bridges CLion debugger and LLDB natvis loader and hex format switch,
 * reacting on events in the former and issuing the corresponding commands to the latter
 */
class LLDBNatvisSupport : CidrDebugProcessConfigurator {
  override fun configure(process: CidrDebugProcess) {
    //lldb supports natvis only on windows
    val configuration = (process.runParameters.debuggerDriverConfiguration as? LLDBDriverConfiguration) ?: return
    if (configuration.hostMachine.osType !== OSType.WIN) return
    val settings = CidrDebuggerSettings.getInstance()
    // Both the Windows check and this setting must pass before the process gets any user data or
    // posted commands.
    if (!settings.isLLDBNatvisRenderersEnabled) return

    process.putUserData(CidrPhysicalValue.DO_NOT_SHOW_ADDRESSES, true)
    process.putUserData(CidrPhysicalValue.THREAT_VALUE_AS_RICH_TEXT, true)

    val diagnosticsLevel = settings.lldbNatvisDiagnosticsLevel
    // The level is read here, at configure time, and captured by the posted lambda, so later
    // setting changes do not affect this session.
    process.postCommand { driver: DebuggerDriver -> initializeNatvis(driver, diagnosticsLevel) }

    //hex formatting is re-synced with the backend on every pause,
    //thus making sure UI toggle state is truly reflected
    val hexStateManager = HexBackendStateManager(process, settings)
    // Tying the listener to the process disposable removes it when the process is disposed.
    process.session.addSessionListener(hexStateManager, process.processDisposable)
    process.setHexChangedHandler(hexStateManager)
    val globalHexEnabled = settings.isHexFormattingEnabled
    val globalHexShowBoth = settings.isHexAsSecondaryFormattingEnabled
    // This pushes the initial flags, because the cached last-applied values start as false and
    // change only after this command completes.
    hexStateManager.sendSetRequest(globalHexEnabled, globalHexShowBoth)

    // Paths from settings come first, then providers append to the same list, and duplicate paths
    // are not removed.
    val natvisFilesList = mutableListOf<String>()
    collectNatvisFilesListFromSettings(process.project, natvisFilesList)
    for (provider in NatvisFileProvider.EP_NAME.extensions) {
      provider.populate(process, natvisFilesList)
    }

    // This is posted after the initialization command above, which registers the natvis loader
    // that these load commands name.
    process.postCommand { driver: DebuggerDriver -> loadNatvisFiles(driver, natvisFilesList) }
  }

  /**
   * The fields are volatile because they are written in the command's completion callback and read
   * from listener callbacks.
   */
  private class HexBackendStateManager(
    private val process: CidrDebugProcess,
    private val settings: CidrDebuggerSettings
  ) : CidrDebugProcess.HexChangedHandler, XDebugSessionListener {
    @Volatile
    private var lastAppliedValueHex = false

    @Volatile
    private var lastAppliedValueHexSecondary = false

    override fun handleHexChanged() {
      synchronizeState()
    }

    override fun sessionPaused() {
      synchronizeState()
    }

    /**
     * Example: if the last applied pair is (true, false) and the settings now give (true, true), a
     * request is sent, while equal pairs send nothing. Because the cache updates only on
     * completion, a pause that comes before a pending request finishes may send the same request
     * again.
     */
    private fun synchronizeState() {
      val lastAppliedHex = lastAppliedValueHex
      val lastAppliedHexSecondary = lastAppliedValueHexSecondary
      val globalHexEnabled = settings.isHexFormattingEnabled
      val globalHexShowBoth = settings.isHexAsSecondaryFormattingEnabled
      if (lastAppliedHex != globalHexEnabled || lastAppliedHexSecondary != globalHexShowBoth) {
        sendSetRequest(globalHexEnabled, globalHexShowBoth)
      }
    }

    fun sendSetRequest(hexEnabled: Boolean, hexShowBoth: Boolean) {
      // thenAccept runs only if the future completes normally, so a failed command leaves the
      // cache unchanged and a later pause retries it.
      process.postCommand(CidrDebugProcess.DebuggerUIUpdateCommand { driver: DebuggerDriver -> setGlobalHex(driver, hexEnabled, hexShowBoth) })
        .thenAccept {
          lastAppliedValueHex = hexEnabled
          lastAppliedValueHexSecondary = hexShowBoth
          val application = ApplicationManager.getApplication()
          // The rebuild is posted to the UI thread so that displayed values are re-rendered in the
          // new format.
          application.invokeLater { process.session.rebuildViews() }
        }
    }
  }

  companion object {
    /**
     * The commands run in a fixed order: logging import, diagnostics level, declarative formatter
     * import, then natvis loader registration.
     */
    fun initializeNatvis(driver: DebuggerDriver, diagnosticsLevel: LLDBNatvisDiagnosticsLevel) {
      driver.executeInterpreterCommand(
        -1,
        -1,
        "command script import renderers.jb_lldb_logging_manager"
      )
      driver.executeInterpreterCommand(
        -1,
        -1,
        "jb_renderers_set_diagnostics_level " + diagnosticsLevel.level
      )
      driver.executeInterpreterCommand(
        -1,
        -1,
        "command script import renderers.jb_lldb_declarative_formatters"
      )
      driver.executeInterpreterCommand(
        -1,
        -1,
        "jb_renderers_loaders_add natvis renderers.jb_lldb_natvis_loader natvis_loader"
      )
    }

    fun setGlobalHex(driver: DebuggerDriver, hexEnabled: Boolean, hexShowBoth: Boolean) {
      // The booleans are sent to the script as 1 or 0, so hex enabled without the secondary format
      // sends "jb_renderers_set_global_hex 1 0".
      val globalHexEnabled = if (hexEnabled) 1 else 0
      val globalHexShowBoth = if (hexShowBoth) 1 else 0
      driver.executeInterpreterCommand(
        -1,
        -1,
        "jb_renderers_set_global_hex $globalHexEnabled $globalHexShowBoth"
      )
      driver.executeInterpreterCommand(-1, -1, "script pass")
    }

    fun loadNatvisFiles(driver: DebuggerDriver, natvisFilesList: List<String>) {
      if (natvisFilesList.isEmpty()) return
      for (path in natvisFilesList) {
        // Each path is quoted so that spaces in a path stay within one argument.
        driver.executeInterpreterCommand(-1, -1, "jb_renderers_load natvis \"$path\"")
      }
    }

    fun collectNatvisFilesListFromSettings(project: Project, fileList: MutableList<String>) {
      val settings = NatvisSettings.getInstance(project)
      // Only enabled search paths are scanned, and each file found is added by its absolute path.
      for ((path, enabled) in settings.searchPaths) {
        if (enabled) {
          fileList.addAll(NatvisFileProvider.listNatvisFilesInDirectory(path).map { obj: File -> obj.absolutePath })
        }
      }
    }
  }
}
