package com.jetbrains.cidr.execution.deviceSupport

/**
 * Receives start and end of a debug session on a device; didStart carries the device and the launched process id.
 */
interface AppleDeviceSessionListener {
  fun didStart(target: AMDevice, pid: Long)
  fun didEnd()
}
