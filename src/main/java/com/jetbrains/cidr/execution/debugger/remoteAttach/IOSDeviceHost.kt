/*
 * Wraps an AMDevice as an attach host so the attach dialog can list the device and its running
 * processes. Identity rests only on the device identifier, so two wrappers whose devices share an
 * identifier count as the same host.
 */
package com.jetbrains.cidr.execution.debugger.remoteAttach

import com.intellij.execution.process.ProcessInfo
import com.intellij.xdebugger.attach.XAttachHost
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException
import org.jetbrains.annotations.Nls

class IOSDeviceHost(val device: AMDevice) : XAttachHost {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class comparison means a subclass instance never equals an IOSDeviceHost.
    if (javaClass != other?.javaClass) return false

    other as IOSDeviceHost

    return device.deviceIdentifier == other.device.deviceIdentifier
  }

  override fun hashCode(): Int {
    return device.deviceIdentifier.hashCode()
  }

  /**
   * Falls back to a localized placeholder when the device reports no name. The presentation group
   * uses this name for both sorting and display.
   */
  val deviceName: @Nls String
    get() = device.name ?: AppCodeBundle.message("execution.unknown.device")

  /**
   * Reading the process list can fail with an AMDeviceException.
   */
  @Throws(AMDeviceException::class)
  override fun getProcessList(): List<ProcessInfo> = device.runningProcesses
}
