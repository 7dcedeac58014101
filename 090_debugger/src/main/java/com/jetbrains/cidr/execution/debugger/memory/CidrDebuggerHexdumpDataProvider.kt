/*
 * Loads memory for a hexdump view by running a debugger command that dumps the requested address
 * range, then converts the returned memory hunks into hexdump data, turning a backend command
 * failure into a DataLoadException that names the range.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataLoadException
import com.jetbrains.cidr.execution.debugger.memory.hexdump.AbstractHexdumpDataProvider

internal class CidrDebuggerHexdumpDataProvider(
  override val process: CidrDebugProcess,
) : AbstractHexdumpDataProvider(), CidrDebuggerDataProvider {

  override suspend fun loadData(address: Address, range: AddressRange): Any? {
    return with (process.debuggerCommandExecutor) {
      executeCommand(false) { _, driver ->
        val hunks = try {
          driver.dumpMemory(range)
        }
        catch (exc: DebuggerCommandException) {
          // The backend exception is passed on as the cause, so its message and stack trace stay
          // with the load error.
          throw DataLoadException("Debugger was unable to dump memory at $range: ${exc.message}", exc)
        }

        fromMemoryHunkList(hunks)
      }
    }
  }
}
