/*
 * Turns debugger disassembly into memory-view data blocks. createDataPlaceholder marks one byte at
 * an address as missing and asks for a window of bytes around it, clipped to the hole.
 * loadDisasmData has the driver disassemble, turning command failures into DataLoadException.
 * fromInstructionList then sorts the instructions and cuts them into blocks of consecutive
 * instructions that share a function offset. Subclasses provide the rest of the DataProvider
 * contract.
 */
package com.jetbrains.cidr.execution.debugger.memory.disasm

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataLoadException
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolOffset
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.AbstractData
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataBlock
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataEntry
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataPlaceholder
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataProvider
import com.jetbrains.cidr.execution.debugger.memory.toRange
import com.jetbrains.cidr.execution.debugger.memory.requireNotEmpty

internal abstract class AbstractDisasmDataProvider : DataProvider<LLInstruction> {
  override fun createDataPlaceholder(
    address: Address,
    holeRange: AddressRange,
  ): DataPlaceholder<LLInstruction> {
    // With the default registry value 2048, both halves are 1024, so the window runs from address
    // - 1024 to address + 1023.
    val surroundingRange = with(Address) {
      AddressRange(
        address - fetchBytesBefore.coercing,
        address + (fetchBytesAfter - 1).coercing,
      )
    }
    // The placeholder itself covers only the byte at address. Its request range is the window
    // intersected with holeRange, so a fetch stays inside the hole. The init block rejects an
    // empty intersection through requireNotEmpty.
    return InstructionDataPlaceholder(address.toRange(1), surroundingRange.intersectWith(holeRange))
  }

  /**
   * The instructions of the function around [address], as the driver disassembles it; outside a known function the
   * driver disassembles [range].
   */
  fun loadDisasmData(driver: DebuggerDriver, address: Address, range: AddressRange): List<DisasmBlock> {
    val instructions = try {
      driver.disassembleFunction(address, range)
    }
    catch (e: DebuggerCommandException) {
      // The wrapped exception names the range and keeps the driver error as its cause.
      throw DataLoadException("Debugger was unable to disassemble at $range: ${e.message}", e)
    }
    return fromInstructionList(instructions)
  }

  interface DisasmBlock : DataBlock<LLInstruction> {
    val functionOffset: LLSymbolOffset?

    override val entries: List<DataEntry<LLInstruction>>
  }

  fun fromInstructionList(instructions: List<LLInstruction>): List<DisasmBlock> {
    // Sorting is needed because grouping only merges neighbours. Unsorted offsets A, A, B, A would
    // give blocks [A, A], [B], [A], and interleaved input would split one function further.
    val sorted = instructions.sortedBy { it.range.start }
    return groupByContiguous(sorted) { it.functionOffset }
      .map { (_, instr) -> DisasmBlockImpl.fromInstructions(instr.first().functionOffset, instr) }
  }

  private class DisasmBlockImpl(
    override val functionOffset: LLSymbolOffset?,
    entries: List<DataEntry<LLInstruction>>,
  ) : AbstractData<LLInstruction>(entries), DisasmBlock {
    /**
     * A clone keeps this block's function offset and swaps only the entries.
     */
    override fun cloneWith(entries: List<DataEntry<LLInstruction>>): DisasmBlockImpl =
      DisasmBlockImpl(functionOffset, entries)

    companion object {
      fun fromInstructions(functionOffset: LLSymbolOffset?, instructions: List<LLInstruction>): DisasmBlockImpl =
        DisasmBlockImpl(functionOffset, instructions.map { InstructionDataEntry(it) })
    }
  }

  private class InstructionDataEntry(override val value: LLInstruction) : DataEntry<LLInstruction> {
    /**
     * The entry's range always mirrors the wrapped instruction's range.
     */
    override val range: AddressRange get() = value.range
  }

  private class InstructionDataPlaceholder(
    override val range: AddressRange,
    override val requestRange: AddressRange,
  ) : DataPlaceholder<LLInstruction> {
    init {
      range.requireNotEmpty()
      requestRange.requireNotEmpty()
    }

    /**
     * Sub-ranges keep the original request range, so a split placeholder still asks for the full
     * window.
     */
    override fun subRangeImpl(subRange: AddressRange): InstructionDataPlaceholder =
      InstructionDataPlaceholder(subRange, requestRange)
  }

  companion object {
    /**
     * Both halves read the same registry key with integer division, so an odd value such as 2049
     * yields 1024 on each side.
     */
    private val fetchBytesBefore: Int
      get() = Registry.intValue("cidr.debugger.memory.disasm.fallbackRangeBytes", 2048) / 2

    private val fetchBytesAfter: Int
      get() = Registry.intValue("cidr.debugger.memory.disasm.fallbackRangeBytes", 2048) / 2

    // Sentinel key that never equals a real key, so the first item always starts a new group
    private val UNDEFINED = Any()

    private fun <K, T> groupByContiguous(items: Iterable<T>, keySelector: (T) -> K): List<Pair<K, MutableList<T>>> {
      val list = ArrayList<Pair<K, MutableList<T>>>()
      // Typed Any? so it can hold the sentinel; a null function offset is an ordinary key and
      // forms its own group.
      var currentKey: Any? = UNDEFINED
      // Assigned before the first add, because the first item's key never equals the sentinel.
      lateinit var currentList: MutableList<T>
      for (each in items) {
        val key = keySelector(each)
        if (currentKey != key) {
          currentKey = key
          currentList = mutableListOf()
          list += key to currentList
        }
        currentList.add(each)
      }
      // Empty input yields an empty list.
      return list
    }
  }
}
