/*
 * Reads and writes debuggee memory for a hexdump view, running each request as a driver command
 * through the debug process's command executor. Reads pass the address qualifier to the driver
 * when both are available, and the returned memory hunks are turned into byte data. Driver
 * failures in either direction are rethrown as DataLoadException with a message for the user.
 * Writes are refused unless readOnlyReason finds no obstacle. The block size comes from the
 * options of the process's hexdump document.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import com.jetbrains.cidr.execution.debugger.memory.hexdump.AbstractHexdumpDataProvider

class CidrDebuggerHexdumpDataProvider(
  override val process: CidrDebugProcess,
  override val addressQualifier: AddressQualifier? = null) : AbstractHexdumpDataProvider(), CidrDebuggerDataProvider {
  override suspend fun loadData(address: Address, range: AddressRange): List<ByteData> {
    try {
      // The qualified dump is used only when the driver implements AddressQualifierSupport and a
      // qualifier was given; otherwise the plain range dump runs.
      val memoryHunks = process.debuggerCommandExecutor.executeCommand(false) { driver ->
        if (driver is AddressQualifierSupport && addressQualifier != null) driver.dumpMemory(range, addressQualifier)
        else driver.dumpMemory(range)
      }
      return fromMemoryHunkList(memoryHunks)
    }
    catch (e: DebuggerCommandException) {
      val reason = e.message
      // The driver's message is shown unless it is null or is exactly "Unable to read memory
      // <range>" for this range, in which case the unknown-reason message is used instead.
      val msg =
        if (reason != null && reason != "Unable to read memory $range") CidrDebuggerBundle.message(
          "debug.error.failedToReadMemory",
          range.toString(), reason)
        else CidrDebuggerBundle.message("debug.error.failedToReadMemory.unknownReason", range.toString())
      throw CidrMemoryData.DataLoadException(msg, e)
    }
  }

  /**
   * The checks run in order and return the first matching message; null means memory may be
   * modified.
   */
  override fun readOnlyReason(): String? {
    if (!process.supportsMemoryWrite()) {
      return CidrDebuggerBundle.message("debug.memory.view.modify.not.supported", "memory")
    }
    val session: XDebugSession = process.session
    if (session.isStopped) {
      return CidrDebuggerBundle.message("debug.memory.modify.in.stopped.session.is.not.supported")
    }
    if (!session.isSuspended) {
      return CidrDebuggerBundle.message("debug.memory.modify.in.running.session.is.not.supported")
    }
    return null
  }

  override suspend fun storeData(address: Address, bytes: ByteArray) {
    // The same check that drives the read-only state guards the write, so a session that resumed
    // or stopped since then is still rejected.
    val readOnlyReason = readOnlyReason()
    if (readOnlyReason != null) {
      throw CidrMemoryData.DataLoadException(readOnlyReason)
    }
    try {
      process.debuggerCommandExecutor.executeCommand(false) { driver ->
        driver.writeMemory(address, bytes)
      }
    }
    catch (e: DebuggerCommandException) {
      // A driver exception without a message falls back to a text naming the target address.
      throw CidrMemoryData.DataLoadException(e.message ?: "Failed to store data at $address", e)
    }
  }

  override fun getBlockSize(): Int {
    // Assumes the hexdump document was configured with CidrHexdumpOptions; any other options type
    // makes this cast throw.
    return (process.memory.hexdumpDoc.options as CidrHexdumpOptions).blockSize
  }
}
