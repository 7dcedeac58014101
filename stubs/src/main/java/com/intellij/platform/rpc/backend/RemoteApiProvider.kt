// Stand-in for the host platform's RemoteApiProvider: the backend implementations of remote APIs, registered under
// com.intellij.platform.rpc.backend.remoteApiProvider. The sink keeps the factories it is given.
package com.intellij.platform.rpc.backend

import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  class Sink {
    val factories: MutableMap<RemoteApiDescriptor<*>, () -> Any> = LinkedHashMap()

    fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T) {
      factories[descriptor] = implementation
    }
  }
}
