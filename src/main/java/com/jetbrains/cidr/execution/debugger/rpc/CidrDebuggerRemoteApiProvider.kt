/*
 * Registers the backend implementations of the show-in-memory and debugger-console remote APIs,
 * each bound to its descriptor. Each registration passes a factory lambda that constructs a new
 * implementation object.
 */
package com.jetbrains.cidr.execution.debugger.rpc

import com.intellij.cidr.debugger.shared.rpc.CidrDebuggerConsoleRemoteApi
import com.intellij.cidr.debugger.shared.rpc.ShowInMemoryRemoteApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

internal class CidrDebuggerRemoteApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<ShowInMemoryRemoteApi>()) {
      ShowInMemoryRemoteApiImpl()
    }
    remoteApi(remoteApiDescriptor<CidrDebuggerConsoleRemoteApi>()) {
      CidrDebuggerConsoleRemoteApiImpl()
    }
  }
}
