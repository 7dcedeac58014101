/*
 * Backend handlers for showing a debugger value in the memory view, looked up by value id. Both
 * resolve the id to a CidrPhysicalValue whose data is available. They then either report support
 * or move the process's hexdump panel to that value.
 */
package com.jetbrains.cidr.execution.debugger.rpc

import com.intellij.cidr.debugger.shared.rpc.ShowInMemoryRemoteApi
import com.intellij.platform.debugger.impl.rpc.XValueId
import com.intellij.xdebugger.impl.rpc.models.BackendXValueModel
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue

class ShowInMemoryRemoteApiImpl: ShowInMemoryRemoteApi {
  override suspend fun isShowInMemorySupported(xValueId: XValueId): Boolean? {
    val cpv = findCidrPhysicalValue(xValueId) ?: return false
    if (!cpv.canShowInMemoryView()) return false
    val data = cpv.preparedVarData
    // Non-pointers always pass; pointers pass only when valid.
    return !data.isPointer || data.isValidPointer
  }

  override suspend fun showInMemory(xValueId: XValueId) {
    val cpv = findCidrPhysicalValue(xValueId) ?: return
    val debugProcess = cpv.process
    val addrPanel = debugProcess.hexdumpViewPanel?.gotoAddressPanel ?: return
    addrPanel.navigateToValue(cpv, true)
  }

  private fun findCidrPhysicalValue(xValueId: XValueId): CidrPhysicalValue? {
    return (BackendXValueModel.findById(xValueId)?.xValue as? CidrPhysicalValue)?.takeIf { it.isValueDataAvailable }
  }
}
