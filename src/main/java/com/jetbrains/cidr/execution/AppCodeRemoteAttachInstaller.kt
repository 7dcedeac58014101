/*
 * Installer that installs nothing. It starts a debug server on the device, stores the server's id
 * and socket on the given command line as user data, and returns that same command line.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceUtil
import java.io.File

class AppCodeRemoteAttachInstaller(private val project: Project,
                                   private val myExecutableFile: File,
                                   private val device: AMDevice,
                                   private val myCommandLine: GeneralCommandLine) : Installer {
  override fun install(): GeneralCommandLine {
    // The result is a pair: first becomes DEBUGSERVER_ID and second becomes DEBUGSERVER_SOCKET.
    val socket = AMDeviceUtil.startDebugServer(project, device)
    myCommandLine.putUserData(DebuggerDriver.DEBUGSERVER_ID, socket.first)
    myCommandLine.putUserData(DebuggerDriver.DEBUGSERVER_SOCKET, socket.second)
    return myCommandLine
  }

  /**
   * Returns the file given to the constructor, unchanged.
   */
  override fun getExecutableFile(): File = myExecutableFile

}
