package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLInstruction
import com.jetbrains.cidr.execution.debugger.backend.LLMemoryHunk
import com.jetbrains.cidr.execution.debugger.backend.LLModule
import com.jetbrains.cidr.execution.debugger.backend.LLSymbolOffset
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressQualifier
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.AddressUtil
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.DisassembleArguments
import org.eclipse.lsp4j.debug.DisassembledInstruction
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.Module
import org.eclipse.lsp4j.debug.ModulesArguments
import org.eclipse.lsp4j.debug.ReadMemoryArguments
import org.eclipse.lsp4j.debug.SetVariableArguments
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class DapDriver(
  internal val processHandler: BaseProcessHandler<*>,
  private val server: IDebugProtocolServer,
  internal val capabilities: MutableStateFlow<Capabilities>,
  private var cachedModules: AtomicReference<Map<String, Module>?>,
) : DebuggerDriver() {

  override fun getVariableChildren(value: LLValue, from: Int, count: Int): ResultList<LLValue> {
    val parentDapValue = value as CidrDapValue
    val totalCount = parentDapValue.childrenCount
    // The request is clamped to what is left of a known total, e.g. total 10, from 8, count 5 asks
    // for 2. A null total sends count as is.
    val countToRequest = if (totalCount == null) count else min(totalCount - from, count)
    // from at or past the known total, or a count of zero, returns an empty list without a
    // request.
    if (countToRequest <= 0) {
      return ResultList.empty()
    }
    val (response, childrenLoadedWithPaging) = try {
      val args = VariablesArguments().apply {
        this.variablesReference = parentDapValue.variablesReference
        this.start = from
        this.count = countToRequest
      }
      server.variables(args).getWithErrorHandlingBlocking(processHandler) to true
    }
    catch (e: DebuggerCommandException) {
      // Only the first page of a list with an unknown total gets the unpaged retry. Any other
      // paging failure is rethrown.
      if (from != 0 || totalCount != null) {
        // we were really trying to load children with paging
        throw e
      }
      CidrDebuggerLog.LOG.debug("Failed to load variable children with paging", e)
      CidrDebuggerLog.LOG.debug("Try loading children without paging")
      // If this is the first attempt to load children with paging when a full list can be expected (totalCount == null)
      // Then we probably tried to use paging with an adapter that does not support it.
      val args = VariablesArguments().apply {
        this.variablesReference = parentDapValue.variablesReference
      }
      // false marks the unpaged result as the whole list, so hasMoreChildren is always false for
      // it.
      server.variables(args).getWithErrorHandlingBlocking(processHandler) to false
    }
    val variables = response.variables.map { dapVariable ->
      CidrDapValue.createFromVariable(parentDapValue.variablesReference, dapVariable, addressQualifierSupport)
    }
    // More children are reported only for paged loads. With an unknown total, a full page (e.g.
    // 100 of 100 requested) counts as more. With a known total of 250, loading 100 from 100 leaves
    // 250 > 200, so more.
    val hasMoreChildren = childrenLoadedWithPaging && (totalCount == null && variables.size >= countToRequest ||
                                                       totalCount != null && totalCount > from + variables.size)
    return ResultList(variables, hasMoreChildren)
  }

  /**
   * Returns an [LLValue] of name [expression] evaluated in [threadId]/[frameIndex]
   * @throws DebuggerCommandException if evaluation fails
   */
  override fun evaluate(threadId: Long, frameIndex: Int, expression: String, language: DebuggerLanguage?): LLValue {
    // The thread id is narrowed to Int for the adapter lookup.
    val (thread, frame) = getThreadAndFrame(threadId.toInt(), frameIndex).getWithErrorHandlingBlocking(processHandler)
    return evaluate(thread, frame, expression, language)
  }

  /**
   * Returns an [LLValue] of name [expression] evaluated in [frame]
   * @throws DebuggerCommandException if evaluation fails
   */
  override fun evaluate(thread: LLThread, frame: LLFrame, expression: String, language: DebuggerLanguage?): LLValue {
    frame as CidrDapFrame
    val args = EvaluateArguments().apply {
      this.frameId = frame.id
      this.expression = expression
    }
    val response = server.evaluate(args).getWithErrorHandlingBlocking(processHandler)
    return CidrDapValue.createFromEvaluateResponse(expression, response, addressQualifierSupport)
  }

  /**
   * A null capability counts as unsupported.
   */
  override fun supportsSetValue(): Boolean = capabilities.value.supportsSetVariable == true

  /**
   * Sets lvalue to rvalue
   * @throws DebuggerCommandException if setting value fails
   */
  override fun setValue(lvalue: LLValue, rvalue: String) {
    if (lvalue !is CidrDapValue) {
      CidrDebuggerLog.LOG.warn("Unexpected lvalue class ${lvalue::class.java.name}")
      throw DebuggerCommandException(CidrDapBundle.message("error.unexpected.lvalue"))
    }
    val variablesReference = lvalue.parentVariablesReference
    // SetVariable needs the container's reference, so values without a parent reference cannot be
    // set.
    if (variablesReference == null) {
      throw DebuggerCommandException(CidrDapBundle.message("error.missing.parent.variable.reference"))
    }
    val args = SetVariableArguments().apply {
      this.variablesReference = variablesReference
      this.name = lvalue.name
      this.value = rvalue
    }
    server.setVariable(args).getWithErrorHandlingBlocking(processHandler)
  }

  /**
   * Returns a list of plain disassembled [LLInstruction] for [fallbackRange]; [address] is not used.
   *
   * @throws DebuggerCommandException if command fails
   */
  override fun disassembleFunction(address: Address, fallbackRange: AddressRange): List<LLInstruction> {
    return disassemble(fallbackRange)
  }

  override fun disassemble(range: AddressRange): List<LLInstruction> {
    if (capabilities.value.supportsDisassembleRequest != true) {
      throw DebuggerCommandException(CidrDapBundle.message("error.disassembly.request.not.supported"))
    }
    val args = DisassembleArguments().apply {
      memoryReference = range.getStart().toString()
      resolveSymbols = true
      // The instruction count is taken from the range's size, which is in bytes.
      instructionCount = range.getSize().toInt()
    }
    val response = server.disassemble(args).getWithErrorHandlingBlocking(processHandler)
    // An empty range may return no instructions. Only a non-empty range with an empty reply is an
    // error.
    if (!range.isEmpty && response.instructions.isEmpty()) {
      CidrDebuggerLog.LOG.warn("No instructions returned for address range $range")
      throw DebuggerCommandException(CidrDapBundle.message("error.disassemble.failed"))
    }
    try {
      // Any exception thrown while parsing addresses or opcode bytes becomes a
      // DebuggerCommandException.
      return response.instructions.map { instruction -> toLLInstruction(instruction) }
    }
    catch (e: Exception) {
      CidrDebuggerLog.LOG.warn("Failed to parse instructions", e)
      throw DebuggerCommandException(CidrDapBundle.message("error.failed.to.parse.instructions"))
    }
  }

  private fun toLLInstruction(instructionInfo: DisassembledInstruction): LLInstruction {
    val address = DapAddress(instructionInfo.address, addressQualifierSupport).toAddress()
    val opCode = instructionInfo.instructionBytes.parseOpcodes()
    val opCodeCommand = instructionInfo.instruction
    val comment = null
    // The symbol is taken as the instruction's function with zero offset
    val symbolOffset = instructionInfo.symbol?.let { LLSymbolOffset(it, 0L) }
    return LLInstruction.create(address, opCode, opCodeCommand, comment, symbolOffset)
  }

  /**
   * The default reference ignores qualifier. Overrides can fold it into the string sent to the
   * adapter.
   */
  protected open fun memoryReference(address: Address, qualifier: AddressQualifier?): String = address.toString()

  override fun dumpMemory(range: AddressRange): List<LLMemoryHunk> = readMemory(range, null)

  @OptIn(ExperimentalEncodingApi::class)
  protected fun readMemory(range: AddressRange, qualifier: AddressQualifier?): List<LLMemoryHunk> {
    val hunks = mutableListOf<LLMemoryHunk>()

    var remainingBytesCount = range.size.toInt()
    var addressToRead = range.start

    while (remainingBytesCount > 0) {
      val response = server.readMemory(ReadMemoryArguments().apply {
        memoryReference = memoryReference(addressToRead, qualifier)
        count = remainingBytesCount
      }).getWithErrorHandlingBlocking(processHandler)

      val data = response.data ?: "" // Missing data is treated as no bytes read
      val dataBytes = Base64.Default.decode(data)

      if (dataBytes.isNotEmpty()) {
        val memoryHunkAddressRange = AddressUtil.toRange(addressToRead, dataBytes.size)
        hunks.add(LLMemoryHunk(memoryHunkAddressRange, dataBytes))
      }

      // A reply at least as large as the remaining count ends the loop even if it covers more.
      if (remainingBytesCount <= dataBytes.size) {
        // We have read everything we need
        break
      }

      val unreadableBytes = response.unreadableBytes ?: 0
      if (unreadableBytes == 0) {
        // No unreadable bytes so can't expect any more data
        break
      }

      // Unreadable bytes are skipped, not returned. With 100 remaining, 40 data and 20 unreadable
      // leave 40 to read, starting 60 bytes further on.
      val totalBytesRead = dataBytes.size + unreadableBytes

      remainingBytesCount -= totalBytesRead
      addressToRead = addressToRead.plus(totalBytesRead)
    }

    // A range that yields no readable bytes at all throws rather than returning an empty list.
    return hunks.ifEmpty { throw DebuggerCommandException(CidrDapBundle.message("error.failed.to.read.memory", range)) }
  }

  private fun getOrLoadCachedModules(): Map<String, Module> {
    return cachedModules.get() ?: run {
      val moduleMap = server.modules(ModulesArguments())
        .getWithErrorHandlingBlocking(processHandler).modules.associateBy { module ->
          module.path ?: module.name
        }
      // compareAndExchange returns the value another thread already stored, or null if ours went
      // in. Either way every caller ends up with the same map.
      cachedModules.compareAndExchange(null, moduleMap) ?: moduleMap
    }
  }

  override fun getLoadedModules(): List<LLModule> = if (capabilities.value.supportsModulesRequest == true) {
    getOrLoadCachedModules().keys.map { LLModule(it) }
  }
  else {
    throw ExecutionException(CidrDapBundle.message("error.modules.request.not.supported"))
  }
}
