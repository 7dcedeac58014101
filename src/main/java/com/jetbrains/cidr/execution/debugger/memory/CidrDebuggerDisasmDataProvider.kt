/*
 * Supplies disassembly blocks for one debug process to the memory view, running the loading from
 * the shared disassembly provider as a debugger command.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataBlock
import com.jetbrains.cidr.execution.debugger.memory.disasm.AbstractDisasmDataProvider

internal class CidrDebuggerDisasmDataProvider(
  override val process: CidrDebugProcess,
) : AbstractDisasmDataProvider(), CidrDebuggerDataProvider {

  /**
   * Disassembly is loaded through the debugger's command executor, which supplies the driver.
   */
  override suspend fun loadData(address: Address, range: AddressRange): List<DataBlock<LLInstruction>> {
    return with (process.debuggerCommandExecutor) {
      // The block list built by the loader is what the command yields and what loadData returns.
      executeCommand(false) { driver ->
        loadDisasmData(driver, address, range)
      }
    }
  }
}
