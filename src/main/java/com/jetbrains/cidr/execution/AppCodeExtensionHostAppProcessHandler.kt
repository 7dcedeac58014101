/*
 * Acts as the process handler for a host app that contains app extensions on a device.
 * Construction starts a pooled-thread job that locks the device, installs the app and starts
 * extension observing, then unlocks the device. The installed command line is kept in a volatile
 * field. The anonymous setup manager reads that field when it must attach a debugger to an
 * extension, so this only succeeds after installation. Host app output goes to stdout, and the
 * host app dying, destroy and detach all end this handler with exit code -1.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.appExtensions.AppExtensionsDebugInfo
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionsSetupManager
import com.jetbrains.cidr.execution.appExtensions.ExtensionsDebuggingHelper
import com.jetbrains.cidr.execution.debugger.AppCodeIPhoneAttachDebugProcess
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog
import java.io.File
import java.io.OutputStream

class AppCodeExtensionHostAppProcessHandler(private val myProject: Project,
                                            private val myExtensionExecutableFile: File?,
                                            private val myRunParameters: AppCodeRunParameters,
                                            private val myAppExtensionsDebugInfo: AppExtensionsDebugInfo) : OutputCachingProcessHandler() {
  private val myDestination: BuildDestination = myRunParameters.destination
  private val myDevice: AMDevice = myDestination.deviceSafe
  private val myPlatformFamilyId: String = myRunParameters.buildConfiguration.platform.type.platformName

  /**
   * Written by the pooled install thread and read by doStartExtensionDebugSession, possibly from
   * another thread. It stays null until install() has returned.
   */
  @Volatile
  private var myInstalledCommandLine: GeneralCommandLine? = null
  /**
   * Declared before the init block, so it is already built when the install job uses it.
   */
  private val myApplicationExtensionsSetupManager = object : ApplicationExtensionsSetupManager(
    ExtensionsDebuggingHelper.forDevice(myDevice.serialNumber),
    myAppExtensionsDebugInfo,
    false,
    myPlatformFamilyId,
    myProject) {
    // Opens a debugger tab attached to the extension process with the given bundle id and pid. It
    // throws ExecutionException if the host app has not been installed yet.
    override fun doStartExtensionDebugSession(bundleId: String, pid: Int): XDebugSession {
      val buildConfiguration = myRunParameters.buildConfiguration
      val commandLine = myInstalledCommandLine
      if (commandLine == null) {
        OCDeviceLog.LOG.warn("Attempt to create device extension debug session, whilst container app bundle is not installed")
        throw ExecutionException(AppCodeBundle.message("run.extension.failedToStartExtensionDebugSession", bundleId))
      }
      // Without a known extension executable, the host app's executable path is used and
      // appExtensionBundlePath stays null.
      val exeFile = myExtensionExecutableFile ?: File(commandLine.exePath)
      val appExtensionBundlePath = myExtensionExecutableFile?.parent
      // The extension session gets its own run parameters. Their installer only starts a debug
      // server on the same device and returns the already installed command line, so nothing is
      // installed again.
      val installer = AppCodeRemoteAttachInstaller(myProject, exeFile, myDevice, commandLine)
      val extensionRunParameters = AppCodeRunParameters(myDestination, installer, buildConfiguration, false, null, null)
      val execSearchPaths = AppCodeIPhoneAttachDebugProcess.getExecutableSearchPath(buildConfiguration)
      // For example, bundle id ext with pid 312 gives the tab name "ext (pid 312)".
      val sessionName = "$bundleId (pid $pid)"
      return XDebuggerManager
        .getInstance(myProject)
        .startSessionAndShowTab(sessionName, AllIcons.Actions.StartDebugger, null, false, object : XDebugProcessStarter() {
          @Throws(ExecutionException::class)
          override fun start(session: XDebugSession): XDebugProcess {
            val consoleBuilder = TextConsoleBuilderFactory.getInstance().createBuilder(myProject)
            val consoleFilter = CidrDebugConsoleFilterProvider(null, OCConsoleBuilder.getProjectBaseDir(myProject))
            val process = AppCodeIPhoneAttachDebugProcess(extensionRunParameters, myDevice, session, pid,
                                                          appExtensionBundlePath,
                                                          execSearchPaths, consoleBuilder, consoleFilter, true)
            // The attach process is started here, before the debugger manager receives it.
            process.start()
            return process
          }
        })
    }

    // Host app text is forwarded as this handler's stdout.
    override fun notifyHostAppProcessHandlerTextAvailable(text: String) = sendText(text, ProcessOutputTypes.STDOUT)

    // The host app's death terminates this handler with exit code -1.
    override fun notifyHostAppProcessHandlerHostAppDied() = notifyProcessTerminated(-1)
  }

  init {
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        // The lock covers both installation and observer setup. The finally block releases it
        // whether these succeed or fail.
        myDevice.lock(true)
        myInstalledCommandLine = myRunParameters.installer.install()
        // Observing starts only after myInstalledCommandLine is set, so sessions requested from
        // then on find it non-null.
        myApplicationExtensionsSetupManager.setupExtensionsObserving()
      }
      catch (e: Exception) {
        // On any failure this handler ends with -1 and the message is passed to the setup manager.
        // The device is still unlocked below.
        val errorMessage = AppCodeBundle.message("run.extension.failedToStartExtensionHostAppSession")
        OCDeviceLog.LOG.warn(errorMessage + ". Error: " + e.localizedMessage)
        notifyProcessTerminated(-1)
        myApplicationExtensionsSetupManager.handleExecutionError(errorMessage)
      }
      finally {
        myDevice.unlock()
      }
    }
  }

  /**
   * Closes the host app session through the setup manager, then reports termination with -1.
   */
  override fun destroyProcessImpl() {
    myApplicationExtensionsSetupManager.closeHostAppSession()
    notifyProcessTerminated(-1)
  }

  override fun detachProcessImpl() {
    // Detaching has the same effect as destroying.
    destroyProcessImpl()
  }

  override fun detachIsDefault(): Boolean = myApplicationExtensionsSetupManager.detachIsDefault()

  /**
   * No input stream is offered, so nothing can be written to the host app.
   */
  override fun getProcessInput(): OutputStream? = null
}
