/*
 * Turns disassembly data regions into document text and maps document lines to instruction
 * addresses and back. The companion factory sends load errors to an error region and wraps every
 * other data region in this class. A region writes an optional header, one line per instruction
 * entry, then a blank footer line. Both line-mapping methods offset by the same header line count,
 * so a line and its address stay in step.
 */
package com.jetbrains.cidr.execution.debugger.memory.disasm

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolOffset
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressSpace
import com.jetbrains.cidr.execution.debugger.memory.BaseDocRegion
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.Data
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataEntry
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataPlaceholder
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataRegion
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc.DocRegionFactory
import com.jetbrains.cidr.execution.debugger.memory.DocRegion
import com.jetbrains.cidr.execution.debugger.memory.ErrorDocRegion
import com.jetbrains.cidr.execution.debugger.memory.disasm.AbstractDisasmDataProvider.DisasmBlock

internal class CidrDisasmRegion(
  document: Document,
  textRange: TextRange,
  dataRegion: DataRegion<LLInstruction>,
  reallocatedSpace: AddressSpace<DocRegion<LLInstruction>>,
) : BaseDocRegion<LLInstruction>(document, textRange, dataRegion, reallocatedSpace) {
  // An empty line plus the function label, or a single line for a placeholder
  private val nrHeaderLines: Int
    get() = if (data.functionOffset != null) 2 else if (data is DataPlaceholder<*>) 1 else 0

  /**
   * The two lines written here are the ones nrHeaderLines counts for a block with a function
   * offset.
   */
  override fun renderHeader(buffer: Appendable) {
    val offset = data.functionOffset
    if (offset != null) {
      buffer.appendLine()
      buffer.appendLine("$offset:")
    }
  }

  override fun renderFooter(buffer: Appendable) {
    buffer.appendLine()
  }

  override fun renderEntry(buffer: Appendable, dataEntry: DataEntry<LLInstruction>) {
    // Newlines are stripped so every entry takes exactly one line, which the line-to-address
    // mapping relies on. A null value renders as a lone tab.
    buffer.appendLine("\t${(dataEntry.value?.disassembly ?: "").replace("\n", "")}")
  }

  override fun getAddressForLineNumberInsideRegion(lineNumber: Int): Address? {
    if (nrHeaderLines > 0 && lineNumber == 0 || data !is DisasmBlock) return null
    val idx = (lineNumber - nrHeaderLines).coerceAtLeast(0)
    if (idx >= data.entries.size) return null
    return data.entries[idx].address
  }

  override fun getLineNumberInsideRegion(address: Address): Int {
    return nrHeaderLines + data.entries.count { it.address < address }
  }

  companion object : DocRegionFactory<LLInstruction> {
    override fun createDocRegion(
      document: Document,
      textRange: TextRange,
      dataRegion: DataRegion<LLInstruction>,
      reallocatedSpace: AddressSpace<DocRegion<LLInstruction>>,
    ): DocRegion<LLInstruction> = when (dataRegion) {
      is DataRegion.Completed.LoadError -> ErrorDocRegion(document, textRange, dataRegion)
      else -> CidrDisasmRegion(document, textRange, dataRegion, reallocatedSpace)
    }

    /**
     * This is null for any data that is not a disasm block, so placeholders and blocks outside a
     * known function get no label.
     */
    private val Data<LLInstruction>.functionOffset: LLSymbolOffset?
      get() = (this as? DisasmBlock)?.functionOffset
  }
}
