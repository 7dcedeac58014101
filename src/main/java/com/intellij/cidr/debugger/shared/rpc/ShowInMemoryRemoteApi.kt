package com.intellij.cidr.debugger.shared.rpc

import com.intellij.platform.debugger.impl.rpc.XValueId

/**
 * What the frontend asks the backend to show a debugger value in the memory view.
 */
interface ShowInMemoryRemoteApi {
  suspend fun isShowInMemorySupported(xValueId: XValueId): Boolean?

  suspend fun showInMemory(xValueId: XValueId)
}
