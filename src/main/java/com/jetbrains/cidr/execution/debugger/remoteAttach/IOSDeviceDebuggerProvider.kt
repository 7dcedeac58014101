/*
 * Offers the attach framework a debugger for iOS device hosts. Only IOSDeviceHost instances are
 * accepted, and any process on such a host gets the one shared IOSDeviceRemoteAttachDebugger.
 */
package com.jetbrains.cidr.execution.debugger.remoteAttach

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.xdebugger.attach.XAttachDebugger
import com.intellij.xdebugger.attach.XAttachDebuggerProvider
import com.intellij.xdebugger.attach.XAttachHost

class IOSDeviceDebuggerProvider : XAttachDebuggerProvider {
  override fun isAttachHostApplicable(attachHost: XAttachHost): Boolean {
    return attachHost is IOSDeviceHost
  }

  /**
   * The project, host, process and context are all ignored, so the list always has exactly one
   * entry.
   */
  override fun getAvailableDebuggers(
    project: Project,
    hostInfo: XAttachHost,
    process: ProcessInfo,
    contextHolder: UserDataHolder
  ): List<XAttachDebugger> = listOf(IOSDeviceRemoteAttachDebugger.INSTANCE)
}
