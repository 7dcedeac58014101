package com.jetbrains.cidr.execution

/**
 * Receives the device's DTX events about app extension processes while a host application runs:
 * an extension's XPC service showing up, a process dying, process output and the instruments
 * service going away.
 */
interface AppExtensionDTXEventsObserver {
  fun onXpcServiceObserved(bundleId: String, pid: Int, requestedByPID: Int)

  fun onPidDied(pid: Int)

  fun onOutputReceived(text: String, pid: Int)

  fun onInstrumentsServiceDisconnect()
}
