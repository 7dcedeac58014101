package com.jetbrains.cidr.xcode

import com.intellij.ui.mac.foundation.ID

/**
 * Told by an [XPCServiceConnection] about its connection: after each attempt to connect and when the service goes away;
 * gives the Objective-C interface the service's proxy is to have.
 */
interface XPCServiceConnectionDelegate {
  fun afterConnectAttempt()

  fun getRemoteObjectInterface(): ID

  fun onDisconnect()
}
