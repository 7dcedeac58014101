// Stand-in for the host's rdclient ActionCallStrategy: which side performs an action, the frontend, the backend, or both in an order.
package com.jetbrains.rdclient.actions

enum class ActionCallStrategy {
  FrontendOnly,
  BackendOnly,
  FrontendFirst,
  BackendFirst
}
