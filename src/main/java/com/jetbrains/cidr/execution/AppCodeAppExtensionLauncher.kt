/*
 * Launches app extensions by picking a process handler for the destination platform. iOS devices
 * get an extension host-app handler, and simulators get a simulator handler with a session
 * listener attached for extension debugging. Any other platform is rejected, and creating a debug
 * process always fails with an error.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.appExtensions.ExtensionsDebuggingHelper
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.simulator.extensions.AppCodeExtensionSessionListener

import javax.naming.OperationNotSupportedException

class AppCodeAppExtensionLauncher(configuration: AppCodeAppRunConfiguration) : AppCodeLauncher(configuration) {
  override fun doCreateProcessHandler(parameters: AppCodeRunParameters): ProcessHandler {
    val platform = parameters.destination.platform
    // Extension debug info is required, and without it the launch is cancelled through
    // ProcessCanceledException.
    val debugInfo = parameters.appExtensionsDebugInfo ?: throw ProcessCanceledException()
    val buildConfiguration = parameters.buildConfiguration
    // Executable resolved for the build configuration's destination and passed only to the device
    // handler.
    val executable = (myConfiguration as AppCodeAppRunConfiguration).getAppExtensionExecutableFile(buildConfiguration.destination)
    if (platform.isIOSDevice) {
      return AppCodeExtensionHostAppProcessHandler(project, executable, parameters, debugInfo)
    }
    if (platform.isSimulator) {
      return AppleSimpleSimulatorProcessHandler(project, parameters, false, false).apply {
        // The listener links the simulator session to extension debugging on the destination
        // simulator's udid, and the non-null assertion throws if no simulator is set.
        addListener(AppCodeExtensionSessionListener(debugInfo, ExtensionsDebuggingHelper.forSimulator(parameters.destination.simulator!!.udid),
                                                    buildConfiguration.platform.type.platformName, project))
      }
    }
    throw myConfiguration.unsupportedPlatform(parameters)
  }

  override fun createDebugProcess(commandLineState: CommandLineState,
                                  runParameters: AppCodeRunParameters,
                                  buildConfiguration: BuildConfiguration,
                                  session: XDebugSession): CidrDebugProcess {
    // Debugging through this launcher always fails with OperationNotSupportedException.
    throw OperationNotSupportedException(AppCodeBundle.message("run.configuration.extension.hostAppCantBeLaunched"))
  }
}
